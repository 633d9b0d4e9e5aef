/*
 * Runs a minimal host Activity under Robolectric against a local backend and prints how sign-in
 * ended. The test starts the backend and publishes its addresses and secret as system properties,
 * then builds the Activity. The Activity's onCreate creates the SDK singleton, and its onResume
 * forwards the resume and starts init once; the init observer writes a result string. The test
 * thread keeps draining the main looper until that string appears or 15 seconds pass, then pauses
 * the Activity and stops the backend.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import im.getsocial.sdk.core.GetSocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example app: an Activity that starts the SDK and signs in, run under Robolectric against the
 * backend replacement on 127.0.0.1. Run it with: mvn test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static class MainActivity extends Activity {
        /**
         * Volatile because the observer writes it on whatever thread delivers the callback, while
         * the test thread polls it.
         */
        volatile String result;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            GetSocial.getInstance(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            GetSocial.getInstance().onResume(this);
            // Skips init while sign-in is pending or done, since init sets the flag at once. After
            // a failure the flag is false again, so the next resume retries.
            if (!GetSocial.getInstance().isInitialized()) {
                GetSocial.getInstance().init("example-app", new GetSocial.OperationObserver() {
                    @Override
                    public void onSuccess(String data) {
                        result = "Signed in as user " + GetSocial.getInstance().getCurrentUser().getGuid();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        result = "Sign-in failed: " + errorMessage;
                    }
                });
            }
        }

        @Override
        protected void onPause() {
            GetSocial.getInstance().onPause();
            super.onPause();
        }
    }

    @Test
    public void run() throws Exception {
        Backend backend = new Backend("example-secret").addApp("example-app", "Example App");
        backend.start();
        // These must be set before GetSocial is first used, because its static fields read them
        // only once, when the class initializes.
        System.setProperty("getsocial.api", backend.getApiUrl());
        System.setProperty("getsocial.wamp.url", backend.getWampUrl());
        System.setProperty("getsocial.shared.secret", "example-secret");

        // setup() takes the Activity through create, start and resume, so onResume has already
        // sent init when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        long end = System.currentTimeMillis() + 15000;
        // Idling the main looper runs the callbacks posted to it. If the 15-second limit passes
        // first, result stays null and null is printed.
        while (activity.result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println(activity.result);
        controller.pause();
        backend.stop();
    }
}
