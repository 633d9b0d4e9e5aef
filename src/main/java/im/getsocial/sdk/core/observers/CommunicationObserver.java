package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.communication.Communication;

/**
 * Hears the outcome of a Communication, on the main thread when asked for.
 */
public abstract class CommunicationObserver {

    private final boolean onMainThread;

    public CommunicationObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    protected abstract void onComplete(Communication communication);

    protected abstract void onFailure(Communication communication);

    public void callOnComplete(final Communication communication) {
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onComplete(communication);
                }
            });
        } else {
            onComplete(communication);
        }
    }

    public void callOnFailure(final Communication communication) {
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFailure(communication);
                }
            });
        } else {
            onFailure(communication);
        }
    }
}
