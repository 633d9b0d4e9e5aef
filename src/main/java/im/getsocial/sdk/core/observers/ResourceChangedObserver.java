package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

/**
 * Hears when a resource changes. Resources hold their observers weakly, so the owner keeps a
 * strong reference.
 */
public abstract class ResourceChangedObserver {

    private final boolean onMainThread;

    public ResourceChangedObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    protected abstract void onResourceChanged();

    public void callOnResourceChanged() {
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onResourceChanged();
                }
            });
        } else {
            onResourceChanged();
        }
    }
}
