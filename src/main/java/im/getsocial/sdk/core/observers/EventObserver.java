package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.events.Event;

/**
 * Hears the events fired on the Bus, on the main thread when asked for.
 */
public abstract class EventObserver {

    private final boolean onMainThread;

    public EventObserver(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    public abstract void onReceive(Event.Type type, Object data);

    public void callOnReceive(final Event.Type type, final Object data) {
        if (onMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onReceive(type, data);
                }
            });
        } else {
            onReceive(type, data);
        }
    }
}
