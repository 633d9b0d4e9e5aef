/*
 * Covers starting the SDK: anonymous sign-in and its reuse after a restart, a rejected app key,
 * pausing and resuming the WAMP connection, operations queued before sign-in, and topic
 * subscriptions made while disconnected. Each test gets a fresh instance from SdkTestCase and
 * checks what reached the server through the shared backend.
 */
package im.getsocial.sdk.core;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends SdkTestCase {

    @Test
    public void initSignsInAnonymouslyAndTheStoredUserComesBack() throws Exception {
        signIn();
        assertTrue(GetSocial.getInstance().isInitialized());
        String guid = GetSocial.getInstance().getCurrentUser().getGuid();
        assertNotNull(guid);
        assertTrue(backend.hasUser(guid));

        // A new start of the app: the SDK is set up again over the same preferences.
        resetSdk();
        GetSocial.getInstance(activity);
        signIn();
        assertEquals(guid, GetSocial.getInstance().getCurrentUser().getGuid());
    }

    @Test
    public void unknownAppKeyFails() {
        GetSocial.getInstance().onResume(activity);
        // init returns a failure message, and no current user is created.
        assertNotNull(init("no-such-app"));
        assertFalse(GetSocial.getInstance().isInitialized());
        assertEquals(null, GetSocial.getInstance().getCurrentUser());
    }

    @Test
    public void pauseDisconnectsInTheBackgroundAndResumeReconnects() {
        signIn();
        assertTrue(GetSocial.getInstance().getCurrentUser().isConnected());
        GetSocial.getInstance().onPause();
        // Pausing closes the WAMP client in the background. Afterwards the backend holds an
        // app_session analytics event, and the user reports itself disconnected.
        await(20, () -> !GSWAMPClient.getInstance().isConnected());
        assertTrue(backend.analyticsEvents().stream().anyMatch(e -> e.get("event").getAsString().equals("app_session")));
        assertFalse(GetSocial.getInstance().getCurrentUser().isConnected());

        // Resuming reconnects the client first; the current user's connected flag follows after
        // that.
        GetSocial.getInstance().onResume(activity);
        await(15, () -> GSWAMPClient.getInstance().isConnected());
        await(5, () -> GetSocial.getInstance().getCurrentUser().isConnected());
    }

    @Test
    public void queuedOperationsAreSentOnceTheUserSignsIn() throws Exception {
        TrackEvent event = new TrackEvent();
        JsonObject body = new JsonObject();
        body.addProperty("event", "queued_before_init");
        body.add("properties", new JsonObject());
        event.requestBody = body.toString();
        // The event is executed before init; the handler holds it and sends it once signIn
        // completes.
        OperationHandler.getInstance().execute(event);

        signIn();
        await(10, () -> backend.analyticsEvents().stream().anyMatch(e -> e.get("event").getAsString().equals("queued_before_init")));
    }

    /** Kept here, as the client holds its topic listeners weakly. */
    private final List<WAMPResultListener> listeners = new ArrayList<>();

    private WAMPResultListener hear(List<String> heard, String name) {
        // Records the name with the event's "n" value, or with the failure, in the given list. The
        // listener is also kept in the listeners field so that it stays reachable.
        WAMPResultListener listener = new WAMPResultListener(false) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                heard.add(name + ":" + (argumentsKw == null ? null : argumentsKw.get("n")));
            }

            @Override
            public void onFailure(String errorMessage) {
                heard.add(name + " failed: " + errorMessage);
            }
        };
        listeners.add(listener);
        return listener;
    }

    @Test
    public void twoSubscribesBeforeTheConnectionHearEachEventOnce() {
        signIn();
        GSWAMPClient client = GSWAMPClient.getInstance();
        // Disconnecting first makes both subscribe calls happen while no connection exists.
        client.disconnect();
        List<String> heard = new ArrayList<>();
        client.subscribe("news", hear(heard, "first"));
        client.subscribe("news", hear(heard, "second"));
        // Waits until the client reports the topic subscribed again.
        await(15, () -> client.isSubscribedToTopic("news"));
        List<String> published = new ArrayList<>();
        for (int n = 1; n <= 2; n++) {
            JsonObject event = new JsonObject();
            event.addProperty("n", n);
            // Publish acknowledgements go into their own list and are not asserted.
            client.publish("news", event, hear(published, "publish"));
        }
        await(10, () -> heard.contains("first:2") && heard.contains("second:2"));
        // Each listener hears each event exactly once, in publish order, with "first" before
        // "second".
        assertEquals(Arrays.asList("first:1", "second:1", "first:2", "second:2"), heard);
    }
}
