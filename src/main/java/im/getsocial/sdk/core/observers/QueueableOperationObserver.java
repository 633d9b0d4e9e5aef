/*
 * Adds a third outcome, onQueue, which QueueableOperation.queue calls after it stores the
 * operation for later sending.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Also hears when a queueable operation is put in the queue instead of finishing.
 */
public abstract class QueueableOperationObserver extends OperationObserver {

    public QueueableOperationObserver(boolean onMainThread) {
        super(onMainThread);
    }

    protected abstract void onQueue(OperationBase operation);

    /**
     * Called instead of success or failure when the operation is stored, and delivered by the same
     * main-thread rule as the other callbacks.
     */
    public void callOnQueue(final OperationBase operation) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onQueue(operation);
            }
        });
    }
}
