/*
 * Callers subclass this to hear how an operation ended. The operation calls callOnSuccess or
 * callOnFailure, and each wraps the matching abstract method in a Runnable for
 * ThreadedObserver.deliver.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Hears the outcome of an operation. With onMainThread the callbacks are posted to the main
 * thread, otherwise they run on the thread that finished the operation.
 */
public abstract class OperationObserver extends ThreadedObserver {

    public OperationObserver(boolean onMainThread) {
        super(onMainThread);
    }

    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);

    /**
     * With onMainThread false the callback runs inline, so code in onSuccess runs before the
     * operation's own code that follows the call.
     */
    public void callOnSuccess(final OperationBase operation) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onSuccess(operation);
            }
        });
    }

    /**
     * Gets the same operation instance, so onFailure can read any fields the operation set before
     * it failed.
     */
    public void callOnFailure(final OperationBase operation) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(operation);
            }
        });
    }
}
