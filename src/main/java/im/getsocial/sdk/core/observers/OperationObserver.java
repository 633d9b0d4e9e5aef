package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Hears the outcome of an operation. With onMainThread the callbacks are posted to the main
 * thread, otherwise they run on the thread that finished the operation.
 */
public abstract class OperationObserver {

    private final boolean onMainThread;

    public OperationObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);

    public void callOnSuccess(final OperationBase operation) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onSuccess(operation);
            }
        });
    }

    public void callOnFailure(final OperationBase operation) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(operation);
            }
        });
    }

    protected void deliver(Runnable runnable) {
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
