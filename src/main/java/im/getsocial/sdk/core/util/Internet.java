/*
 * Keeps one process-wide connectivity flag that callers read without blocking. init, given any
 * context, registers a receiver on the application context that rereads the active network on each
 * connectivity broadcast. setConnected notifies listeners only on a real change. Listeners can be
 * added before or after init, and there is no way to remove one. An entry is dropped only after
 * its listener has been collected.
 */
package im.getsocial.sdk.core.util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Cached internet connectivity state. It reads true until init has checked the network, and stays
 * true when ACCESS_NETWORK_STATE is not granted. Listeners are held weakly.
 */
public class Internet {

    public interface OnInternetIsConnectedChangedListener {
        void onInternetIsConnectedChanged(boolean isConnected);
    }

    /**
     * Marked volatile because the receiver writes it on the main thread while other threads read
     * it.
     */
    private static volatile boolean connected = true;
    /**
     * Guarded by the class lock that init holds. A call refused for missing permission leaves this
     * false, so a later call checks again.
     */
    private static boolean initialized = false;
    /**
     * The references are weak, so a caller must keep its own strong reference to a listener. An
     * anonymous listener with no other reference may be collected and then stops being notified.
     */
    private static final List<WeakReference<OnInternetIsConnectedChangedListener>> listeners = new ArrayList<>();

    public static boolean isConnected() {
        return connected;
    }

    public static void addOnIsConnectedChangedListener(OnInternetIsConnectedChangedListener listener) {
        synchronized (listeners) {
            // Adding the same listener twice stores two references, and it is then notified twice
            // per change.
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Reads the current state and follows later changes. Only the first call has an effect.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // The application context outlives any activity, so the receiver registered on it never
        // holds an activity.
        final Context applicationContext = context.getApplicationContext();
        if (applicationContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.w("Internet", "ACCESS_NETWORK_STATE not granted, connectivity is not tracked");
            return;
        }
        initialized = true;
        // The first real reading can flip the initial true to false, which notifies any listeners
        // that were already added.
        setConnected(readState(applicationContext));
        applicationContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Each broadcast rereads the actual state rather than using the intent's extras.
                // Repeated broadcasts with no change notify nobody.
                setConnected(readState(applicationContext));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static boolean readState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, as in airplane mode, reads as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    private static void setConnected(boolean isConnected) {
        // Both init and the receiver call this method. The equality check keeps repeated values
        // silent.
        if (connected == isConnected) {
            return;
        }
        connected = isConnected;
        List<OnInternetIsConnectedChangedListener> toNotify = new ArrayList<>();
        synchronized (listeners) {
            // Walking backwards lets dead references be removed without skipping entries.
            // Inserting at the front keeps notifications in the order the listeners were added.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                OnInternetIsConnectedChangedListener listener = listeners.get(i).get();
                if (listener == null) {
                    listeners.remove(i);
                } else {
                    toNotify.add(0, listener);
                }
            }
        }
        // Callbacks run outside the lock, so a slow listener does not hold up other threads adding
        // listeners. A listener added during this loop first hears the next change.
        for (OnInternetIsConnectedChangedListener listener : toNotify) {
            listener.onInternetIsConnectedChanged(isConnected);
        }
    }
}
