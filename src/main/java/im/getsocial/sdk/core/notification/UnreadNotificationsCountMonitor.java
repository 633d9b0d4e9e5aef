/*
 * Keeps the process-wide unread-notification count through a single NumberMonitor instance.
 * refresh sends a GetNotificationsCount operation through the OperationHandler, and on success
 * hands the count and its timestamp to setNumber. callListeners, which the base class calls with
 * the listeners and the new number, posts their delivery to the main looper.
 */
package im.getsocial.sdk.core.notification;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetNotificationsCount;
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

    /**
     * Reads the signed-in user's unread count from the backend; a failed read keeps the number.
     */
    public void refresh() {
        final GetNotificationsCount getNotificationsCount = new GetNotificationsCount();
        // The observer runs on whichever thread finishes the operation, since the onMainThread
        // flag is false; delivery to the main thread happens later in callListeners.
        getNotificationsCount.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Both values come from the operation's notificationsSummary, which the operation
                // holds once it succeeds, and the timestamp goes to setNumber with the count.
                setNumber(getNotificationsCount.notificationsSummary.getUnreadNotificationsCount(), getNotificationsCount.notificationsSummary.getTimestamp());
            }

            // A failure is ignored on purpose, so listeners hear nothing and the previous number
            // stays.
            @Override
            protected void onFailure(OperationBase operation) {
            }
        });
        // Returns at once; the count arrives later through the observer above.
        OperationHandler.getInstance().sendOperation(getNotificationsCount);
    }

    @Override
    protected void callListeners(final ArrayList<GetSocial.OnUnreadNotificationsCountChangedListener> listeners, final int newNumber) {
        // Every listener in the given list is called in one posted task, in list order, with the
        // same newNumber captured when the change was reported.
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
