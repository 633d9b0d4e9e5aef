/*
 * Callers subclass this to get Bus events; callOnReceive, which the Bus calls, passes type and
 * data through ThreadedObserver.deliver.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.events.Event;

/**
 * Hears the events fired on the Bus, on the main thread when asked for.
 */
public abstract class EventObserver extends ThreadedObserver {

    public EventObserver(boolean onMainThread) {
        super(onMainThread);
    }

    public abstract void onReceive(Event.Type type, Object data);

    /**
     * data is null when the event was fired through fireEvent(type) without data.
     */
    public void callOnReceive(final Event.Type type, final Object data) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onReceive(type, data);
            }
        });
    }
}
