/*
 * Collects device, app and session properties in one shared synchronized map and merges them into
 * every analytics event it sends. The constructor fills that map, then subscribes to session
 * changes, which swap the distinct id and add app identity and disabled event names, and to bus
 * events for errors and two start/stop interval pairs. track skips disabled names; otherwise it
 * copies the map under its lock, overlays the caller's properties, stamps SDK name and time, and
 * passes the JSON body to the operation handler as a TrackEvent.
 */
package im.getsocial.sdk.core.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackEvent;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.Developer;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Analytics {
  private static final String LOG_TAG = "Analytics";
  private static final String DISTINCT_ID = "distinct_id";
  private static final String UNKNOWN = "UNKNOWN";
  /**
   * Written into every event as "gramble_sdk" by track, using the enum constant's name; it stays
   * Native unless changed.
   */
  public static Analytics.Sdk sdk = Analytics.Sdk.Native;
  private static Analytics singleton;
  private Map<String, Object> persistentProperties; // E.g. country and sdk version which will be
  // used for all events.
  private Set<String> disabledEvents;
  /**
   * Kept on the instance so the bus observer stays reachable for as long as the instance exists.
   */
  private EventObserver errorEventObserver;
  /**
   * Holds each interval observer that observeEvents registers with the bus.
   */
  private List<IntervalEventObserver> intervalEventObservers;

  // All events are tracked via this instance.
  protected Analytics(Context context) {
    intervalEventObservers = new ArrayList<>();
    disabledEvents = Collections.synchronizedSet(new HashSet<String>());
    persistentProperties = Collections.synchronizedMap(new HashMap<String, Object>());
    initializePersistentProperties(context);
    // Assigned before observeEvents so that interval observers, which call getInstance() without a
    // context, find this instance once bus events arrive.
    singleton = this;
    observeSession();
    observeEvents();
  }

  /**
   * Creates the instance on the first call; later calls ignore the given context and return the
   * same instance.
   */
  public static Analytics getInstance(Context context) {
    if (singleton == null) {
      synchronized (Analytics.class) {
        if (singleton == null) {
          singleton = new Analytics(context);
        }
      }
    }

    return singleton;
  }

  /**
   * Returns null until getInstance(Context) or the constructor has run.
   */
  public static Analytics getInstance() {
    return singleton;
  }

  public enum Sdk {
    Native,
    Unity
  }

  // region Event Tracking

  private void initializePersistentProperties(Context context) {
    // A random id per process, kept until a user entity arrives and replaces it with that user's
    // guid.
    persistentProperties.put(DISTINCT_ID, UUID.randomUUID().toString());
    persistentProperties.put("country", SystemInfo.getCountry(context));
    persistentProperties.put("carrier", SystemInfo.getCarrier(context));
    persistentProperties.put("gramble_sdk_version", GetSocial.VERSION);
    persistentProperties.put("manufacturer", SystemInfo.getManufacturer());
    persistentProperties.put("brand", SystemInfo.getBrand());
    persistentProperties.put("model", SystemInfo.getModel());
    persistentProperties.put("app_platform", SystemInfo.getOperatingSystemName());
    persistentProperties.put("os", SystemInfo.getOperatingSystemName());
    persistentProperties.put("os_version", SystemInfo.getOperatingSystemVersion());
    final DisplayMetrics displayMetrics = SystemInfo.getDisplayMetrics(context);
    persistentProperties.put("screen_dpi", displayMetrics.densityDpi);
    persistentProperties.put("screen_height", displayMetrics.heightPixels);
    persistentProperties.put("screen_width", displayMetrics.widthPixels);


    // These checks can return null, in which case the property holds the string "UNKNOWN" instead
    // of a boolean.
    final Boolean telephony = SystemInfo.hasTelephony(context);
    final Boolean wifi = SystemInfo.hasWifiConnection(context);
    final Boolean bluetoothEnabled = SystemInfo.hasBluetoothEnabled();
    final Boolean nfc = SystemInfo.hasNfc(context);
    persistentProperties.put("telephony", telephony == null ? UNKNOWN : telephony);
    persistentProperties.put("wifi", wifi == null ? UNKNOWN : wifi);
    persistentProperties.put("bluetooth_enabled", bluetoothEnabled == null ? UNKNOWN : bluetoothEnabled);
    persistentProperties.put("nfc", nfc == null ? UNKNOWN : nfc);


    PackageManager manager = context.getPackageManager();
    // If the package lookup fails, only a warning is logged and events carry no app_version.
    try {
      PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
      persistentProperties.put("app_version", info.versionName);
    } catch (PackageManager.NameNotFoundException x) {
      Log.w(LOG_TAG,
          "System information constructed with a context that apparently doesn't exist.");
    }

    // On versions below FROYO no bluetooth_version is set. The BLE branch also requires
    // JELLY_BEAN_MR2 or later, and otherwise falls back to the classic check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
          && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        persistentProperties.put("bluetooth_version", "ble");
      } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
        persistentProperties.put("bluetooth_version", "classic");
      } else {
        persistentProperties.put("bluetooth_version", "none");
      }
    }
  }

  private void observeSession() {
    Session.addEntityChangedObserver(new EntityChangedObserver(false) {
      @Override
      public void onEntityChanged(Session.Entity.Type type, Session.Entity previousValue, Session.Entity newValue) {
        switch (type) {
          case USER:
            // On logout the external user id is dropped and a fresh random id is assigned, so
            // later events get a new distinct id.
            if (newValue == null) {
              persistentProperties.remove("external_user_id");
              persistentProperties.put(DISTINCT_ID, UUID.randomUUID().toString());
            } else {
              persistentProperties.put(DISTINCT_ID, newValue.getGuid());
            }
            break;
          case APP:
            // Properties and disabled event names from an earlier app stay in place.
            if (newValue == null) {
              // Nothing to clean up.
              return;
            }

            // Assumes an APP entity's resource is an AuthGame.
            AuthGame app = (AuthGame) newValue.getResource();
            Developer appDeveloper = app.getDeveloper();

            persistentProperties.put("app_id", app.getGuid());
            persistentProperties.put("app_name", app.getDisplayName());
            persistentProperties.put("app_developer_id", appDeveloper.getGuid());
            persistentProperties.put("app_developer_name", appDeveloper.getDisplayName());

            persistentProperties.put("user_language", Localisation.getUserLanguageCode());
            persistentProperties.put("device_language", Localisation.getDeviceLanguageCode());

            // Names are only ever added here, never removed, so repeated app updates build up the
            // disabled set; any element that throws ClassCastException is skipped.
            JsonArray disabledEventsArray = app.getAnalyticsDisabledEvents();
            if (disabledEventsArray != null) {
              int length = disabledEventsArray.size();
              for (int i = 0; i < length; i++) {
                try {
                  disabledEvents.add(disabledEventsArray.get(i).getAsString());
                } catch (ClassCastException x) {
                  // Ignore this event type.
                }
              }
            }
        }
      }
    });
  }

  private void observeEvents() {
    errorEventObserver = new EventObserver(false) {
      @Override
      public void onReceive(Event.Type eventType, Object data) {
        // Only ErrorManager.AnalyticsBundle payloads become sdk_error events; other ERROR payloads
        // are ignored.
        if (data instanceof ErrorManager.AnalyticsBundle) {
          ErrorManager.AnalyticsBundle analyticsBundle = (ErrorManager.AnalyticsBundle) data;
          HashMap<String, Object> properties = new HashMap<>();
          properties.put("error_key", analyticsBundle.error);
          properties.put("error_source", analyticsBundle.stackTrace);
          Analytics.this.track("sdk_error", properties);
        }
      }
    };

    Bus.getInstance().addObserverFor(Event.Type.ERROR, errorEventObserver);
    // Content sessions end as soon as the stop event arrives. App sessions use continuous
    // intervals, so a pause followed by a resume within the restart timeout continues the same
    // session.
    addIntervalEventObserver(Event.Type.CONTENT_OPEN, Event.Type.CONTENT_CLOSE, "content_session", false);
    addIntervalEventObserver(Event.Type.ACTIVITY_ON_RESUME, Event.Type.ACTIVITY_ON_PAUSE, "app_session", true);
  }

  private void addIntervalEventObserver(final Event.Type eventTypeOnStart,
                                        final Event.Type eventTypeOnStop,
                                        final String analyticsEventName, boolean captureContinuousIntervals) {
    // Passing both types as one array subscribes a single observer to both the start and the stop
    // event.
    Event.Type[] eventTypes = {eventTypeOnStart, eventTypeOnStop};
    IntervalEventObserver eventObserver =
        new IntervalEventObserver(eventTypes[0], eventTypes[1], analyticsEventName, captureContinuousIntervals);
    intervalEventObservers.add(eventObserver);
    Bus.getInstance().addObserverFor(eventTypes, eventObserver);
  }

  /**
   * Drops the event if its name or "all" is disabled. Caller properties override persistent ones
   * with the same key, and gramble_sdk and time are added last, overriding both. properties must
   * not be null, since its key set is iterated. Example: a call at 1234567 ms sends time 1234, in
   * seconds.
   */
  public void track(String eventName, Map<String, Object> properties) {
    if (!disabledEvents.contains(eventName) && !disabledEvents.contains("all")) {
      TrackEvent trackEvent = new TrackEvent();

      JsonObject fullProperties;
      // Iterating a Collections.synchronizedMap needs its lock, and this also keeps the session
      // observer's puts from changing the map during the copy.
      synchronized (persistentProperties) {
        fullProperties = GsonHelper.createJsonObjectFromGenericMap(persistentProperties);
      }
      for (String key : properties.keySet()) {
        GsonHelper.putObject(fullProperties, key, properties.get(key));
      }
      fullProperties.addProperty("gramble_sdk", sdk.name());
      fullProperties.addProperty(
          "time", System.currentTimeMillis() / 1000
      );

      JsonObject eventJson = new JsonObject();
      eventJson.addProperty("event", eventName);
      eventJson.add("properties", fullProperties);

      // The body has the form {"event": name, "properties": {...}}.
      trackEvent.requestBody = eventJson.toString();
      OperationHandler.getInstance().execute(trackEvent);
    }
  }

  /**
   * The value changes whenever the session user changes.
   */
  public String getDistinctId() {
    return (String) persistentProperties.get(DISTINCT_ID);
  }

  // endregion
}
