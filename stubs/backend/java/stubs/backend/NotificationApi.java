// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file serves the caller's notifications (made by ActivityApi and FollowApi): reading them a page
// at a time, their unread count, and marking one read or unread.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification procedures. Each notification goes out as the SDK's Notification envelope with
 * its origin user and its subject (the activity or the user acted on) as references.
 */
final class NotificationApi {

    private NotificationApi() {
    }

    static void register(Backend backend) {
        final Store store = backend.store;

        // GetNotifications, newest first: {"limit":[offset,count]} or {"afterID"|"beforeID":id,"count":n}.
        backend.on("read", "notifications", call -> {
            List<Store.Notification> list = owned(store, call.user.guid);
            int from;
            int to;
            JsonElement limit = call.body.get("limit");
            if (limit != null) {
                from = limit.getAsJsonArray().get(0).getAsInt();
                to = from + limit.getAsJsonArray().get(1).getAsInt();
            } else {
                // The newer ones end, and the older ones start, at the first one past the anchor.
                boolean newer = call.body.has("afterID");
                long anchor = call.body.get(newer ? "afterID" : "beforeID").getAsLong();
                int count = call.body.get("count").getAsInt();
                int at = 0;
                while (at < list.size() && (newer ? list.get(at).id > anchor : list.get(at).id >= anchor)) {
                    at++;
                }
                from = newer ? Math.max(0, at - count) : at;
                to = newer ? at : at + count;
            }
            JsonArray data = new JsonArray();
            for (int i = from; i < Math.min(list.size(), to); i++) {
                data.add(envelope(store, list.get(i), call.user));
            }
            return Backend.reply(200, call.uri, data);
        });

        backend.on("read", "notifications/counter", call -> {
            JsonObject data = new JsonObject();
            data.addProperty("unreadNotificationsCounter", unread(store, call.user.guid));
            data.addProperty("ts", store.tick());
            return Backend.reply(200, call.uri, data);
        });

        // ToggleRead: {"status":"1"} marks read, any other status unread; answers the new unread count.
        backend.on("update", "notifications/(\\d+)/basic", call -> {
            long id = Long.parseLong(call.path.group(1));
            for (Store.Notification notification : owned(store, call.user.guid)) {
                if (notification.id == id) {
                    notification.read = call.body.get("status").getAsString().equals("1");
                    JsonObject data = new JsonObject();
                    data.addProperty("unc", unread(store, call.user.guid));
                    data.addProperty("ts", store.tick());
                    return Backend.reply(200, call.uri, data);
                }
            }
            return null;
        });
    }

    /** The user's notifications, newest first. */
    static List<Store.Notification> owned(Store store, String userGuid) {
        List<Store.Notification> list = new ArrayList<>();
        for (Store.Notification notification : store.notifications) {
            if (notification.ownerGuid.equals(userGuid)) {
                list.add(0, notification);
            }
        }
        return list;
    }

    private static int unread(Store store, String userGuid) {
        return (int) owned(store, userGuid).stream().filter(notification -> !notification.read).count();
    }

    private static JsonObject envelope(Store store, Store.Notification notification, Store.User reader) {
        JsonObject data = new JsonObject();
        data.addProperty("guid", notification.guid);
        data.addProperty("id", notification.id);
        data.addProperty("created_date", notification.createdDate);
        data.addProperty("status", notification.read ? "1" : "0");
        data.addProperty("type", notification.type);
        JsonObject notificationObject = new JsonObject();
        notificationObject.add("data", data);

        String[] subject = notification.subjectUri.split("/");
        JsonObject relations = new JsonObject();
        relations.add("origin", ActivityApi.userRef(store, notification.originGuid));
        relations.add("subject", subject[0].equals("activities")
                ? ActivityApi.envelope(store, store.activities.get(subject[1]), reader) : ActivityApi.userRef(store, subject[1]));
        JsonObject relationsObject = new JsonObject();
        relationsObject.add("data", relations);

        JsonObject payload = new JsonObject();
        payload.add("notification", notificationObject);
        payload.add("relations", relationsObject);
        return Store.envelope("notifications/" + notification.id, payload);
    }
}
