/*
 * Tests the analytics pipeline and EventQueue. Events tracked through Analytics are checked on
 * arrival at the test backend. Connectivity is switched through Robolectric's ConnectivityManager
 * shadow plus a connectivity broadcast, to exercise the offline queue that is kept in the
 * OperationQueue shared preferences across a restart. ErrorManager is checked for both its dialog
 * and its sdk_error event. The last test drives EventQueue directly from helper threads, to check
 * that consumers waiting for different event classes don't block each other.
 */
package im.getsocial.sdk.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.EventQueue;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Analytics events, the offline queue of queueable operations and the error dialog.
 */
public class AnalyticsTest extends SdkTestCase {

    private static List<String> eventNames() {
        // Names of all events the backend received, in arrival order, so an index here matches
        // analyticsEvents().
        return backend.analyticsEvents().stream().map(e -> e.get("event").getAsString()).collect(Collectors.toList());
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The detailed state and the plain state are set together so the shadow reports a
        // consistent connected or disconnected Wi-Fi network.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The broadcast, followed by idling the main looper, reaches main-thread receivers before
        // this method returns.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTrackedEventReachesTheBackendWithTheAppAndUser() {
        signIn();
        Analytics.getInstance().track("level_up", Collections.<String, Object>singletonMap("level", "2"));
        await(10, () -> eventNames().contains("level_up"));
        // Looks the event up by the same index in both lists, since eventNames() is built from
        // analyticsEvents() in order.
        JsonObject event = backend.analyticsEvents().get(eventNames().indexOf("level_up"));
        JsonObject properties = event.getAsJsonObject("properties");
        assertEquals("2", properties.get("level").getAsString());
        // The SDK adds app_id and distinct_id, the user's guid, to the properties passed in.
        assertEquals(APP_ID, properties.get("app_id").getAsString());
        assertEquals(GetSocial.getInstance().getCurrentUser().getGuid(), properties.get("distinct_id").getAsString());
    }

    @Test
    public void eventsMadeOfflineWaitAcrossARestartAndAreSentInOrderWhenOnline() throws Exception {
        signIn();
        setOnline(false);
        Analytics.getInstance().track("offline_1", Collections.<String, Object>emptyMap());
        Analytics.getInstance().track("offline_2", Collections.<String, Object>emptyMap());
        // Waits until both events are saved under the queue key in the OperationQueue preferences,
        // since that is what survives the restart.
        await(10, () -> activity.getSharedPreferences("OperationQueue", Context.MODE_PRIVATE).getString("queue", "").contains("offline_2"));

        // resetSdk and a new getInstance act as a restart while the device is still offline.
        resetSdk();
        GetSocial.getInstance(activity);
        signIn();
        // Gives the restarted SDK half a second and a looper pass; the queued events must still be
        // unsent while offline.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!eventNames().contains("offline_1") && !eventNames().contains("offline_2"));

        setOnline(true);
        await(15, () -> eventNames().contains("offline_2"));
        // Events are sent in queue order, so offline_1 arrives before offline_2.
        assertTrue(eventNames().indexOf("offline_1") < eventNames().indexOf("offline_2"));
    }

    @Test
    public void anErrorShowsTheLocalisedDialogAndReachesAnalytics() {
        signIn();
        ErrorManager.error(activity, ErrorManager.Error.NoInternetConnection);
        // Robolectric records the most recently built dialog, so this is the one ErrorManager
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Title and message both come from the current Localisation strings, and the message is
        // chosen by the error's name.
        assertEquals(Localisation.getLanguageStrings().ErrorAlertMessageTitle, shadowOf(dialog).getTitle().toString());
        assertEquals(Localisation.getLanguageStrings().NoInternetConnection, shadowOf(dialog).getMessage().toString());
        // The error is also tracked as sdk_error, with the enum name as error_key.
        await(10, () -> backend.analyticsEvents().stream().anyMatch(e -> e.get("event").getAsString().equals("sdk_error")
                && e.getAsJsonObject("properties").get("error_key").getAsString().equals("NoInternetConnection")));
    }

    @Test
    public void theSdkStartsAndTracksOnADeviceWithoutWifi() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes Wi-Fi before the SDK restarts, so startup runs without any Wi-Fi info; events
        // then report wifi as false.
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        resetSdk();
        GetSocial.getInstance(activity);
        signIn();
        Analytics.getInstance().track("no_wifi", Collections.<String, Object>emptyMap());
        await(10, () -> eventNames().contains("no_wifi"));
        assertFalse(backend.analyticsEvents().get(eventNames().indexOf("no_wifi")).getAsJsonObject("properties").get("wifi").getAsBoolean());
    }

    /**
     * Two event subclasses with different constructor arguments, used only to give consumers
     * distinct classes to wait for.
     */
    static class EventA extends EventQueue.Event {
        EventA() {
            super(1);
        }
    }

    static class EventB extends EventQueue.Event {
        EventB() {
            super(2);
        }
    }

    /** Starts a consumer of the given class and returns once it waits in the queue. */
    private static Thread consumer(EventQueue queue, Class<? extends EventQueue.Event> clazz, int timeout,
                                   AtomicReference<EventQueue.Event> received) throws InterruptedException {
        // A daemon thread, so a consumer that never gets its event cannot keep the JVM running.
        Thread thread = new Thread(() -> received.set(queue.getEvent(clazz, timeout)));
        thread.setDaemon(true);
        thread.start();
        // Polls up to 500 times at 10 ms, about 5 s, for the thread to block in getEvent; it
        // returns after that either way.
        for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);
        }
        return thread;
    }

    @Test
    public void aWaitingConsumerGetsItsEventWhileAnUntimedOrTimedConsumerOfAnotherClassWaits() throws Exception {
        // Runs once with the other consumer untimed (0) and once with a timeout of 60000, so
        // neither kind of wait may hold back a consumer of another class.
        for (int otherTimeout : new int[]{0, 60000}) {
            EventQueue queue = new EventQueue();
            AtomicReference<EventQueue.Event> other = new AtomicReference<>();
            AtomicReference<EventQueue.Event> mine = new AtomicReference<>();
            Thread otherThread = consumer(queue, EventB.class, otherTimeout, other);
            Thread thread = consumer(queue, EventA.class, 0, mine);
            EventA event = new EventA();
            queue.addEvent(event);
            // join waits at most 5 s; if the event was not handed over, mine stays null and the
            // message names the case.
            thread.join(5000);
            assertSame("other consumer's timeout " + otherTimeout, event, mine.get());
            // Then the other consumer is released with an event of its own class.
            queue.addEvent(new EventB());
            otherThread.join(5000);
            assertTrue(other.get() instanceof EventB);
        }
    }
}
