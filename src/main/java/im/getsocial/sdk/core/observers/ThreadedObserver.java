/*
 * Gives every observer type one delivery rule, fixed at construction, that either runs a callback
 * at once or posts it to the main looper.
 */
package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the observers: with onMainThread a callback is posted to the main thread, otherwise it
 * runs on the calling thread.
 */
abstract class ThreadedObserver {

    private final boolean onMainThread;

    ThreadedObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    /**
     * A callback with onMainThread is posted even when called from the main thread, so it runs
     * later and never inside the caller's stack.
     */
    void deliver(Runnable callback) {
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(callback);
        } else {
            // Without onMainThread the callback runs on the caller's thread before deliver
            // returns, and its exceptions reach the caller.
            callback.run();
        }
    }
}
