/*
 * Callers subclass this to hear the outcome of a WAMP connect attempt, and the flag records which
 * thread they want the outcome delivered on.
 */
package im.getsocial.sdk.core.communication.wamp;

/**
 * Hears whether a connection to the WAMP server, with its authentication, was made.
 */
public abstract class WAMPConnectionListener {

    /**
     * Fixed at construction; the class only stores it, and the client that calls onSuccess or
     * onFailure reads it through the getter.
     */
    private final boolean listenOnMainThread;

    public WAMPConnectionListener(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    public boolean isListenOnMainThread() {
        return listenOnMainThread;
    }

    public abstract void onSuccess();

    public abstract void onFailure(String errorMessage);
}
