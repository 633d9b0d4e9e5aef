/*
 * Plays both sides of a Unity integration under Robolectric. The test thread acts as the engine
 * and UI thread, and a second thread acts as the game's scripts calling the bridge. The scripts
 * initialize the bridge, sign in, read the user, rename them and read SDK details, blocking on a
 * queue for each asynchronous answer. Those answers arrive on the main looper, so the test thread
 * must keep idling it while the scripts thread lives, or each take would wait forever. The run
 * ends when the scripts finish, or after 30 seconds, when the scripts thread is interrupted and
 * the backend stopped.
 */
package example;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import im.getsocial.sdk.core.CurrentUser;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.unity.GetSocialUnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Unity example: Unity's part and no more. The engine exposes the game's Activity, and the
 * game's scripts drive the bridge from the game's own thread: initBridge, init, then a few calls,
 * printing what comes back. Runs under Robolectric against the backend replacement on 127.0.0.1.
 * Run it with: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /** The game's scripts; the bridge's callbacks come back on the UI thread. */
    static void game() throws InterruptedException {
        // Unbounded, so add never blocks inside a callback; each take waits for the next answer in
        // arrival order.
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        GetSocialUnityBridge bridge = GetSocialUnityBridge.initBridge();
        bridge.init("example-app", new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                results.add("Signed in");
            }

            @Override
            public void onFailure(String errorMessage) {
                results.add("Sign-in failed: " + errorMessage);
            }
        });
        // Blocks the scripts thread until the sign-in observer adds its line.
        System.out.println(results.take());
        System.out.println("User " + bridge.getUserGuid() + " \"" + bridge.getUserDisplayName() + "\", anonymous: "
                + bridge.isUserAnonymous());

        bridge.setUserDisplayName("Unity Player", new CurrentUser.UpdateUserInfoObserver() {
            @Override
            public void onComplete() {
                results.add("Display name set");
            }

            @Override
            public void onError(Exception e) {
                results.add("Display name not set: " + e.getMessage());
            }
        });
        // The name is read only after the rename callback has answered, since the take comes first
        // in the expression.
        System.out.println(results.take() + ": \"" + bridge.getUserDisplayName() + "\"");
        System.out.println("SDK " + bridge.getVersion() + " (" + bridge.getEnvironment() + "), language "
                + bridge.getLanguage());
    }

    @Test
    public void run() throws Exception {
        Backend backend = new Backend("example-secret").addApp("example-app", "Example App");
        backend.start();
        System.setProperty("getsocial.api", backend.getApiUrl());
        System.setProperty("getsocial.wamp.url", backend.getWampUrl());
        System.setProperty("getsocial.shared.secret", "example-secret");

        // The engine's part: the game's Activity, and a thread for the game's scripts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's Activity is exposed here before the scripts thread starts, so it is in place
        // for the bridge's first call.
        UnityPlayer.currentActivity = activity;
        Thread scripts = new Thread(() -> {
            try {
                game();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and lets the thread end; this is how the 30-second
                // cut-off stops a take that never returns.
                Thread.currentThread().interrupt();
            }
        });
        scripts.start();
        // The UI thread runs what the bridge hands it.
        long end = System.currentTimeMillis() + 30000;
        while (scripts.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Has no effect when the scripts already finished; otherwise it wakes a blocked take.
        scripts.interrupt();
        backend.stop();
    }
}
