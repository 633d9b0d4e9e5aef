package im.getsocial.sdk.core.notification;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.NumberMonitor;

import java.util.ArrayList;

/**
 * The current user's number of unread notifications. Listeners hear each change on the main thread.
 */
public class UnreadNotificationsCountMonitor extends NumberMonitor<GetSocial.OnUnreadNotificationsCountChangedListener> {

    private static final UnreadNotificationsCountMonitor instance = new UnreadNotificationsCountMonitor();

    public static UnreadNotificationsCountMonitor getInstance() {
        return instance;
    }

    @Override
    protected void callListeners(final ArrayList<GetSocial.OnUnreadNotificationsCountChangedListener> listeners, final int newNumber) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GetSocial.OnUnreadNotificationsCountChangedListener listener : listeners) {
                    listener.onUnreadNotificationsCountChanged(newNumber);
                }
            }
        });
    }
}
