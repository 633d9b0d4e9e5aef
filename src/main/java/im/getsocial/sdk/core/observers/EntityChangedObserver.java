package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.Session;

/**
 * Hears when the Session puts, replaces or clears an entity. Either value may be null.
 */
public abstract class EntityChangedObserver {

    private final boolean onMainThread;

    public EntityChangedObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    public abstract void onEntityChanged(Session.Entity.Type type, Session.Entity previousValue, Session.Entity newValue);

    public void callOnEntityChanged(final Session.Entity.Type type, final Session.Entity previousValue, final Session.Entity newValue) {
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onEntityChanged(type, previousValue, newValue);
                }
            });
        } else {
            onEntityChanged(type, previousValue, newValue);
        }
    }
}
