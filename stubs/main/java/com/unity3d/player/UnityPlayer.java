// A plain stand-in for the Unity engine's host class, which the bridge reads its Activity from.
// Only the member the bridge uses; the example and the tests set it the way Unity would.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;
}
