/*
 * Callers subclass this to hear when a session entity changes, and callOnEntityChanged passes the
 * type and both values through ThreadedObserver.deliver.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.Session;

/**
 * Hears when the Session puts, replaces or clears an entity. Either value may be null.
 */
public abstract class EntityChangedObserver extends ThreadedObserver {

    public EntityChangedObserver(boolean onMainThread) {
        super(onMainThread);
    }

    public abstract void onEntityChanged(Session.Entity.Type type, Session.Entity previousValue, Session.Entity newValue);

    /**
     * The three values are captured when this is called, so a posted callback sees them as they
     * were then, even if the Session has changed since.
     */
    public void callOnEntityChanged(final Session.Entity.Type type, final Session.Entity previousValue, final Session.Entity newValue) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onEntityChanged(type, previousValue, newValue);
            }
        });
    }
}
