/*
 * Gives API operations the shared Session and a helper that posts a Communication, which is a
 * Runnable, to the main looper.
 */
package im.getsocial.sdk.core.operation;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;

/**
 * An operation that talks to the API. Its requests are started on the main thread, one after
 * another, since the WAMP client is not synchronised.
 */
public abstract class Operation extends OperationBase {

    /**
     * Read once per operation object, when it is constructed.
     */
    protected Session session = Session.getInstance();

    /**
     * Returns before the request runs, so an operation that uses this finishes its execute while
     * the request is still pending, and the outcome arrives later through its observer.
     */
    protected void runOnMain(Communication communication) {
        new Handler(Looper.getMainLooper()).post(communication);
    }
}
