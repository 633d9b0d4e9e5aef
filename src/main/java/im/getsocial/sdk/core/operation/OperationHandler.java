/*
 * Owns a single worker thread that runs operations in the order they are sent, and a JSON array of
 * queued operations stored in private preferences. queue appends an entry, and flushQueue takes
 * the whole array out, rebuilds each operation from its type code and data and sends it again. The
 * constructor registers for session and connectivity changes so that a flush follows each new
 * entity and each reconnect. Reads and writes of the stored array share this object's lock.
 */
package im.getsocial.sdk.core.operation;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.operations.ReferralDataUrlUpdate;
import im.getsocial.sdk.core.operations.Save;
import im.getsocial.sdk.core.operations.SubmitLeaderboardScore;
import im.getsocial.sdk.core.operations.TrackEvent;
import im.getsocial.sdk.core.operations.TrackInstall;
import im.getsocial.sdk.core.operations.TrackInvitesReceived;
import im.getsocial.sdk.core.operations.TrackInvitesSent;
import im.getsocial.sdk.core.operations.UploadAvatar;
import im.getsocial.sdk.core.operations.UploadImage;
import im.getsocial.sdk.core.operations.UserPushNotificationsCreate;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs operations one after another on a background thread, and keeps the queue of queueable
 * operations in the preferences. The queue is sent again when a session entity is put and when
 * the connection returns.
 */
public class OperationHandler {

    private static final String TAG = "OperationHandler";
    private static final String PREFERENCES = "OperationQueue";
    private static final String KEY_QUEUE = "queue";

    private static OperationHandler instance;

    /**
     * One thread means execute calls never overlap, but an operation that posts its request
     * elsewhere returns at once and the next one starts before that request ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * With false, the callback runs on whatever thread the Session notifies from.
     */
    private final EntityChangedObserver sessionObserver = new EntityChangedObserver(false) {
        @Override
        public void onEntityChanged(Session.Entity.Type type, Session.Entity previousValue, Session.Entity newValue) {
            // A cleared entity (newValue null) does not flush, since only a newly put or replaced
            // entity can make queued operations sendable.
            if (newValue != null) {
                flushQueue();
            }
        }
    };

    private final Internet.OnInternetIsConnectedChangedListener internetListener = new Internet.OnInternetIsConnectedChangedListener() {
        @Override
        public void onInternetIsConnectedChanged(boolean isConnected) {
            if (isConnected) {
                flushQueue();
            }
        }
    };

    /**
     * Created lazily under the class lock, so exactly one handler is built and registers the
     * listeners just once.
     */
    public static synchronized OperationHandler getInstance() {
        if (instance == null) {
            instance = new OperationHandler();
        }
        return instance;
    }

    /**
     * Registration happens in the constructor, so flushing on session and connectivity events
     * starts only once getInstance has been called for the first time.
     */
    private OperationHandler() {
        Session.addEntityChangedObserver(sessionObserver);
        Internet.addOnIsConnectedChangedListener(internetListener);
    }

    public void execute(Operation operation) {
        sendOperation(operation);
    }

    /**
     * Returns at once; the operation runs later on the worker thread.
     */
    public void sendOperation(final OperationBase operation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A RuntimeException is logged here and goes no further; observers hear nothing
                // from this catch, only what the operation reported itself.
                try {
                    operation.execute();
                } catch (RuntimeException e) {
                    Log.e(TAG, e, "%s failed", operation.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Entries look like {"type": code, "data": serialized}; if serialising fails, the operation is
     * logged and not stored.
     */
    synchronized void queue(QueueableOperation operation) {
        try {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", operation.getOperationType());
            entry.addProperty("data", operation.serialize());
            // Reading, appending and writing happen under one lock, so two queue calls, or a queue
            // call and a flush, can't overwrite each other's entries.
            JsonArray queue = readQueue();
            queue.add(entry);
            // apply saves in the background, but later reads on this process see the new value at
            // once.
            getPreferences().edit().putString(KEY_QUEUE, queue.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, e, "Can't queue %s", operation.getClass().getSimpleName());
        }
    }

    /**
     * Sends the operations queued so far; those that still can't be sent queue themselves again.
     * Offline they stay as they are, in order: sent now they would fail and queue again, and two
     * such rounds overlapping would mix up their order.
     */
    public void flushQueue() {
        JsonArray queue;
        if (!Internet.isConnected()) {
            return;
        }
        // The read and the removal share the lock, so an operation queued in between is either
        // sent in this round or left for the next, never lost.
        synchronized (this) {
            queue = readQueue();
            if (queue.size() == 0) {
                return;
            }
            // The stored queue is cleared before sending, so an operation that fails again adds a
            // new entry instead of being sent twice.
            getPreferences().edit().remove(KEY_QUEUE).apply();
        }
        // Entries are sent in stored order through the single worker thread; for example
        // [{"type":4,…},{"type":11,…}] sends a Save and then a TrackEvent.
        for (JsonElement element : queue) {
            JsonObject entry = element.getAsJsonObject();
            // An unknown code yields null, so deserialize below throws a NullPointerException, the
            // catch logs it and the entry is dropped.
            QueueableOperation operation = create(entry.get("type").getAsInt());
            try {
                // If data can't be parsed, that one entry is logged and dropped and the rest are
                // still sent.
                operation.deserialize(entry.get("data").getAsString());
                sendOperation(operation);
            } catch (Exception e) {
                Log.e(TAG, e, "Dropping queued operation %s", entry);
            }
        }
    }

    /**
     * Each code must equal what the class returns from getOperationType, or stored entries of that
     * class are dropped on flush; codes outside 3 to 12 give null.
     */
    private static QueueableOperation create(int type) {
        switch (type) {
            case 3: return new SubmitLeaderboardScore();
            case 4: return new Save();
            case 5: return new UploadImage();
            case 6: return new UploadAvatar();
            case 7: return new UserPushNotificationsCreate();
            case 8: return new TrackInvitesSent();
            case 9: return new TrackInvitesReceived();
            case 10: return new TrackInstall();
            case 11: return new TrackEvent();
            case 12: return new ReferralDataUrlUpdate();
            default: return null;
        }
    }

    private JsonArray readQueue() {
        try {
            // A missing key reads as an empty array, and stored text that fails to parse is also
            // treated as empty, so the next queue call overwrites it.
            return GsonHelper.parseToJsonArray(getPreferences().getString(KEY_QUEUE, "[]"));
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    private SharedPreferences getPreferences() {
        // Needs GetSocial to have its application context before any queue or flush call.
        return GetSocial.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
