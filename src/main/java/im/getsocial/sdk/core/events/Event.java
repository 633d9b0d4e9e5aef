/*
 * Names the kinds of event that code fires and observes through the Bus, used as keys of its
 * per-type observer map.
 */
package im.getsocial.sdk.core.events;

/**
 * The events fired on the Bus.
 */
public class Event {

    public enum Type {
        ACTIVITY_ON_RESUME,
        ACTIVITY_ON_PAUSE,
        CONTENT_OPEN,
        CONTENT_CLOSE,
        SOCIAL_BAR_OPEN,
        SOCIAL_BAR_CLOSE,
        ERROR
    }
}
