package im.getsocial.sdk.core.analytics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a start/stop event pair from the Bus into one analytics event whose "duration" property
 * holds whole seconds.
 */
public class IntervalEventObserver extends EventObserver {
  private static final String INTERVAL_PROPERTY_NAME = "duration";
  protected IntervalEvent intervalEvent;
  // If more start/stop events pairs are to be catered for, these need to be changed to a List or
  // Map. Right now, only one start / stop event pair is supported.
  private Event.Type eventTypeOnStart;
  private Event.Type eventTypeOnStop;
  /**
   * Properties and values used by this event.
   */
  private Map<String, Object> properties = new HashMap<>();

  /**
   * Tracks the time between a start and a stop event as the given analytics event.
   */
  public IntervalEventObserver(final Event.Type eventTypeOnStart, final Event.Type eventTypeOnStop,
                               final String analyticsEventName,
                               boolean captureContinuousIntervals) {
    super(false);
    intervalEvent = new IntervalEvent(captureContinuousIntervals);
    this.eventTypeOnStart = eventTypeOnStart;
    this.eventTypeOnStop = eventTypeOnStop;

    intervalEvent.setOnIntervalEventListener(new IntervalEvent.OnIntervalEventListener() {
      @Override
      public void onIntervalEventStarted() {
        // Do nothing.
      }

      @Override
      public void onIntervalEventStopped() {
        long interval = intervalEvent.getInterval();

        // Truncates to seconds: 1500 ms reports 1, and 999 ms still reports 0. Zero or negative
        // milliseconds throws instead of tracking.
        if (interval > 0) {
          // Add the interval in seconds to the tracked properties.
          properties.put(INTERVAL_PROPERTY_NAME, interval / 1000);
          Analytics.getInstance().track(analyticsEventName, properties);
        } else {
          throw new RuntimeException(
              "onResume/onPause not implemented correctly. See http://docs.getsocial.im/#initialization");
        }
      }
    });
  }

  @Override
  public void onReceive(Event.Type type, Object data) {
    // intervalEvent's lock, which the restart timeout also holds while it tracks, guards properties.
    synchronized (intervalEvent) {
      if (eventTypeOnStart == type) {
        // Each start event begins a fresh map. The stop payload's keys merge into it, with later
        // values overwriting earlier ones.
        properties = new HashMap<>();
      }
      if (GsonHelper.isJsonObject(data)) {
        JsonObject dataObject = (JsonObject) data;
        for (Map.Entry<String, JsonElement> entry : dataObject.entrySet()) {
          String propertyName = entry.getKey();
          properties.put(propertyName, dataObject.get(propertyName));
        }
      }

      // Properties are gathered before the state change, because stop may call the listener
      // synchronously and track these properties immediately.
      if (type == eventTypeOnStart) {
        intervalEvent.start();
      } else if (type == eventTypeOnStop) {
        intervalEvent.stop();
      }
    }
  }
}
