/*
 * Callers subclass this to hear resource changes, and the single callback goes through
 * ThreadedObserver.deliver.
 */
package im.getsocial.sdk.core.observers;

/**
 * Hears when a resource changes. Resources hold their observers weakly, so the owner keeps a
 * strong reference.
 */
public abstract class ResourceChangedObserver extends ThreadedObserver {

    public ResourceChangedObserver(boolean onMainThread) {
        super(onMainThread);
    }

    protected abstract void onResourceChanged();

    /**
     * Takes no data, so the observer must read the resource itself to learn what changed.
     */
    public void callOnResourceChanged() {
        deliver(new Runnable() {
            @Override
            public void run() {
                onResourceChanged();
            }
        });
    }
}
