/*
 * Callers subclass this for the two outcomes of a Communication; the call methods wrap each
 * outcome in a Runnable that ThreadedObserver.deliver runs inline or posts to the main thread.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.communication.Communication;

/**
 * Hears the outcome of a Communication, on the main thread when asked for.
 */
public abstract class CommunicationObserver extends ThreadedObserver {

    public CommunicationObserver(boolean onMainThread) {
        super(onMainThread);
    }

    protected abstract void onComplete(Communication communication);

    protected abstract void onFailure(Communication communication);

    /**
     * With onMainThread false, onComplete runs before this method returns, on the caller's thread,
     * and any exception it throws reaches the caller.
     */
    public void callOnComplete(final Communication communication) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onComplete(communication);
            }
        });
    }

    /**
     * Follows the same delivery rule as callOnComplete; which of the two gets called is up to the
     * Communication.
     */
    public void callOnFailure(final Communication communication) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(communication);
            }
        });
    }
}
