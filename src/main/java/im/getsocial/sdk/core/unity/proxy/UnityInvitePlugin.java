/*
 * Bridge-side counterpart of the two abstract methods of InvitePlugin, with the bitmap replaced by
 * a string so it can cross the bridge. Outcomes are reported through the observer of InvitePlugin.
 */
package im.getsocial.sdk.core.unity.proxy;

import android.content.Context;

import im.getsocial.sdk.core.plugins.InvitePlugin;

/**
 * An invite provider written in Unity; the image comes as a Base64 PNG, or "" for none.
 */
public interface UnityInvitePlugin {
    void inviteFriends(Context context, String subject, String text, String referralDataUrl, String imageBase64, InvitePlugin.InviteFriendsObserver observer);

    boolean isAvailableForDevice(Context context);
}
