/*
 * Base class for the SDK tests. Before every test it clears the SDK's static singletons by
 * reflection, builds a new Robolectric Activity and creates a GetSocial instance over it, but it
 * does not sign in; signIn adds onResume and init. await turns asynchronous work into plain
 * results: it drives the main looper while polling a condition. init, signIn and send build on
 * await and return an outcome or fail the test.
 */
package im.getsocial.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.util.Internet;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend replacement once, points the SDK's settings at it, and gives each test a fresh
 * SDK over a fresh Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * The backend and the SDK's system property both receive this secret, so the two sides agree.
     */
    protected static final String SHARED_SECRET = "test-shared-secret";
    /**
     * The app registered when the backend starts. Tests use it as the key passed to init.
     */
    protected static final String APP_ID = "app-1";
    /**
     * Static, so it outlives each test; only the first startSdk creates and starts it.
     */
    protected static Backend backend;

    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        if (backend == null) {
            backend = new Backend(SHARED_SECRET).addApp(APP_ID, "Test App");
            backend.start();
            System.setProperty("getsocial.api", backend.getApiUrl());
            System.setProperty("getsocial.wamp.url", backend.getWampUrl());
            System.setProperty("getsocial.shared.secret", SHARED_SECRET);
        }
        // Clears what the previous test left before the new Activity and instance are made.
        resetSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A normal permission the manifest asks for: granted at install on a device.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Creates the instance for this Activity only. No session exists until a test calls
        // signIn.
        GetSocial.getInstance(activity);
    }

    /** Drops the singletons the previous test left, whose Android context is gone. */
    protected static void resetSdk() throws Exception {
        // The client is read before its field is nulled, so its connection can be closed first.
        GSWAMPClient client = (GSWAMPClient) get(GSWAMPClient.class, "singleton");
        if (client != null) {
            client.disconnect();
            // The next test signs in once this session has closed on the backend, as an app that
            // starts again would, not while the WebSocket libraries are still closing it.
            for (int i = 0; i < 100 && backend.connections() > 0; i++) {
                Thread.sleep(20);
            }
        }
        set(GSWAMPClient.class, "singleton", null);
        set(GetSocial.class, "instance", null);
        set(Session.class, "singleton", null);
        set(Cache.class, "singleton", null);
        set(Analytics.class, "singleton", null);
        set(OperationHandler.class, "instance", null);
        set(PluginManager.class, "instance", null);
        set(Internet.class, "initialized", false);
        set(Internet.class, "connected", true);
        ((Collection<?>) get(Session.class, "observers")).clear();
        ((Collection<?>) get(Internet.class, "listeners")).clear();
        ((Map<?, ?>) get(Bus.class, "observers", Bus.getInstance())).clear();
    }

    private static Object get(Class<?> type, String name) throws Exception {
        // A null target reads a static field, so this overload suits only static fields.
        return get(type, name, null);
    }

    /**
     * Reads a field of any visibility: from the target instance, or from the class when the target
     * is null.
     */
    private static Object get(Class<?> type, String name, Object target) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Writes static fields only, since the target is always null.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    protected static void await(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Each round idles the main looper before checking, so posted callbacks have run. The
            // 20 ms sleep between rounds gives background threads time. Once the deadline passes,
            // one last check decides, and failure is reported as "timed out".
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Calls init and waits for its outcome; returns null on success, else the failure message. */
    protected String init(String key) {
        final AtomicReference<String> outcome = new AtomicReference<>();
        GetSocial.getInstance().init(key, new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                // Success data is ignored and stored as "", because null must keep meaning that no
                // answer has come yet.
                outcome.set("");
            }

            @Override
            public void onFailure(String errorMessage) {
                outcome.set("failed: " + errorMessage);
            }
        });
        await(15, () -> outcome.get() != null);
        // Maps "" back to null, so callers test for success with null.
        return outcome.get().isEmpty() ? null : outcome.get();
    }

    protected void signIn() {
        // onResume hands the Activity to the SDK before init runs.
        GetSocial.getInstance().onResume(activity);
        String failure = init(APP_ID);
        // The failure message, or "null", becomes the assertion's message.
        assertTrue(String.valueOf(failure), failure == null);
    }

    /** Sends the operation through the OperationHandler; true when it reports success. */
    protected static boolean send(OperationBase operation) {
        // The Boolean stays null until the observer fires with true or false.
        final AtomicReference<Boolean> outcome = new AtomicReference<>();
        operation.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                outcome.set(true);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                outcome.set(false);
            }
        });
        // The operation carries its own observer, so the handler reports through that observer.
        OperationHandler.getInstance().sendOperation(operation);
        await(15, () -> outcome.get() != null);
        return outcome.get();
    }
}
