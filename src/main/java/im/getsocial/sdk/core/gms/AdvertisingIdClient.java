/*
 * Reads the advertising id and limit-ad-tracking flag once per process and keeps the result in
 * static state. init binds to the service on a worker thread and makes two Binder calls. finish
 * then stores the result, marks it ready and notifies every listener that called callWhenReady in
 * the meantime. Later callers get the stored value at once, whether it holds an id or null.
 */
package im.getsocial.sdk.core.gms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Looks up the Google advertising id once, by binding to the Play services advertising-id service
 * directly (Play services is not a dependency). The result is null when the service is missing.
 */
public class AdvertisingIdClient {

    public interface OnReadyListener {
        void onReady(Info idfa);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    private static final String TAG = "AdvertisingIdClient";
    private static final String INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Set by the first init and never reset, so a failed lookup is not retried in this process.
     */
    private static boolean started = false;
    /**
     * Becomes true only in finish, even when the result is null; callWhenReady uses it to tell a
     * finished lookup from one still running.
     */
    private static boolean ready = false;
    private static Info info;
    /**
     * Listeners waiting for the lookup; finish empties it, so each listener is called once.
     */
    private static final List<OnReadyListener> listeners = new ArrayList<>();

    /**
     * The cached result; null while the lookup runs or when it failed.
     */
    public static synchronized Info getAdvertisingIdInfo() {
        return info;
    }

    /**
     * Calls the listener once the lookup is done (at once if it already is), with null on failure.
     */
    public static void callWhenReady(OnReadyListener listener) {
        // The check of ready and the add to listeners share one lock with finish, so a listener
        // can't slip in after finish copied the list and then never be called.
        Info result;
        synchronized (AdvertisingIdClient.class) {
            if (!ready) {
                listeners.add(listener);
                return;
            }
            result = info;
        }
        // Called outside the lock, so a listener that calls back into this class doesn't block
        // others.
        listener.onReady(result);
    }

    /**
     * Starts the lookup on a background thread. Only the first call has an effect.
     */
    public static synchronized void init(Context context) {
        if (started) {
            return;
        }
        started = true;
        // The application context is kept instead of the caller's, so the worker thread doesn't
        // hold on to an Activity.
        final Context applicationContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lookup blocks for up to ten seconds, which is why it runs on its own thread;
                // ServiceConnection callbacks arrive on the main thread, so waiting there would
                // stall until the timeout.
                finish(lookup(applicationContext));
            }
        }, TAG).start();
    }

    private static Info lookup(Context context) {
        // A one-slot array lets the anonymous connection hand the binder back to this method; the
        // latch countDown makes the write visible to the waiting thread.
        final IBinder[] binders = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            // bindService returns false when no such service can be bound, for example without
            // Play services, and the result is then null at once.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            try {
                // If the ten seconds pass without a connection, binders[0] is still null and the
                // result is null.
                connected.await(10, TimeUnit.SECONDS);
                IBinder binder = binders[0];
                // The id is read first, then the flag, over the same binder; an exception from
                // either goes to the outer catch and gives null.
                return binder == null ? null : new Info(readId(binder), readLimitAdTracking(binder));
            } finally {
                // Unbinds on success and on failure, but only after a bind that returned true.
                context.unbindService(connection);
            }
        } catch (Exception e) {
            // Any failure, including an interrupted wait or a remote error, is logged and reported
            // as a null result.
            Log.w(TAG, e, "Advertising id lookup failed");
            return null;
        }
    }

    private static String readId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE_TOKEN);
            // Transaction code 1 carries only the interface token, and the reply holds a possible
            // exception followed by the id string.
            binder.transact(1, data, reply, 0);
            // Throws if the service wrote an exception into the reply, before anything is read
            // from it.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE_TOKEN);
            data.writeInt(1); // default hint: limited
            binder.transact(2, data, reply, 0);
            reply.readException();
            // Any non-zero int counts as true, so 1 gives true and 0 gives false.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static void finish(Info result) {
        List<OnReadyListener> toNotify;
        // Stores the result and takes the waiting listeners in one locked step, matching the lock
        // in callWhenReady.
        synchronized (AdvertisingIdClient.class) {
            info = result;
            ready = true;
            toNotify = new ArrayList<>(listeners);
            listeners.clear();
        }
        // Listeners are called on the lookup thread, not the main thread.
        for (OnReadyListener listener : toNotify) {
            listener.onReady(result);
        }
    }
}
