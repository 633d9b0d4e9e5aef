// A small in-memory replacement for the SDK's backend, used by tests and the example.
// This file serves the activity feed: posts, comments, likes, the feeds of an app and of its groups,
// and the upload of activity images, which the HTTP server then serves.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

/**
 * The activity procedures. Replies carry each activity as the SDK's Activity envelope, with the
 * like and comment counts and the reader's like status.
 */
final class ActivityApi {

    private ActivityApi() {
    }

    static void register(Backend backend) {
        final Store store = backend.store;

        // Discuss: properties come as a JSON string; the owner is the caller.
        backend.on("create", "activities", call -> {
            if (!call.body.has("target") || call.body.get("target").isJsonNull()) {
                return Backend.failure(400, "No target");
            }
            JsonObject properties = call.body.has("properties")
                    ? JsonParser.parseString(call.body.get("properties").getAsString()).getAsJsonObject() : new JsonObject();
            JsonArray tags = call.body.has("tags") ? call.body.getAsJsonArray("tags") : new JsonArray();
            Store.Activity activity = new Store.Activity(call.app.guid, call.user.guid, call.body.get("target").getAsString(), properties, tags);
            store.activities.put(activity.guid, activity);
            Store.Activity commented = store.activities.get(activity.target);
            if (commented != null) {
                store.notify(commented.ownerGuid, call.user.guid, "comment", "activities/" + commented.guid);
            }
            return Backend.reply(201, "activities/" + activity.guid, envelope(store, activity, call.user));
        });

        // GetComments: the activities whose target is the given one.
        backend.on("read", "activities", call -> {
            String target = call.body.get("target").getAsString();
            return page(store, call, activity -> activity.target.equals(target));
        });

        // GetDiscussions: "recent" is the app's own feed, any other name a group of the app.
        backend.on("read", "games/([^/]+)/activities/([^/]+)", call -> {
            String app = call.path.group(1);
            String group = URLDecoder.decode(call.path.group(2), StandardCharsets.UTF_8);
            String target = group.equals("recent") ? app : group;
            return page(store, call, activity -> activity.appGuid.equals(app) && activity.target.equals(target));
        });

        backend.on("read", "activities/([^/]+)", call -> {
            Store.Activity activity = store.activities.get(call.path.group(1));
            return activity == null ? null : Backend.reply(200, call.uri, envelope(store, activity, call.user).get("data"));
        });

        backend.on("create", "activities/([^/]+)/likes", call -> like(store, call, true));
        backend.on("delete", "activities/([^/]+)/likes", call -> like(store, call, false));

        // UploadImage: {"base64Image":"data:<type>;base64,<data>"} -> {"imageURL": url}.
        backend.on("create", "uploadimage", call -> {
            String image = call.body.get("base64Image").getAsString();
            String type = image.startsWith("data:") ? image.substring(5, image.indexOf(';')) : "image/jpeg";
            byte[] bytes = Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
            JsonObject data = new JsonObject();
            data.addProperty("imageURL", backend.storeImage(bytes, type));
            return Backend.reply(201, call.uri, data);
        });
    }

    private static JsonObject like(Store store, Backend.Call call, boolean like) {
        Store.Activity activity = store.activities.get(call.path.group(1));
        if (activity == null) {
            return null;
        }
        if (like) {
            activity.likes.put(call.user.guid, System.currentTimeMillis() / 1000);
            store.notify(activity.ownerGuid, call.user.guid, "like", "activities/" + activity.guid);
        } else {
            activity.likes.remove(call.user.guid);
        }
        JsonObject data = new JsonObject();
        data.addProperty("numberOfLikes", activity.likes.size());
        return Backend.reply(like ? 201 : 200, call.uri, data);
    }

    /**
     * Newest first: {"limit":n} or {"limit":[offset,count]}, else {"afterID"|"beforeID":guid,"count":n}
     * for the n newer or older than that activity.
     */
    private static JsonObject page(Store store, Backend.Call call, Predicate<Store.Activity> filter) {
        List<Store.Activity> list = new ArrayList<>();
        for (Store.Activity activity : store.activities.values()) {
            if (filter.test(activity)) {
                list.add(0, activity);
            }
        }
        int from;
        int count;
        JsonElement limit = call.body.get("limit");
        if (limit != null && limit.isJsonArray()) {
            from = limit.getAsJsonArray().get(0).getAsInt();
            count = limit.getAsJsonArray().get(1).getAsInt();
        } else if (limit != null) {
            from = 0;
            count = limit.getAsInt();
        } else {
            boolean newer = call.body.has("afterID");
            String anchor = call.body.get(newer ? "afterID" : "beforeID").getAsString();
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).guid.equals(anchor)) {
                    at = i;
                }
            }
            if (at < 0) {
                return null;
            }
            count = call.body.get("count").getAsInt();
            from = newer ? Math.max(0, at - count) : at + 1;
            count = newer ? at - from : count;
        }
        JsonArray data = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + count); i++) {
            data.add(envelope(store, list.get(i), call.user));
        }
        return Backend.reply(200, call.uri, data);
    }

    /** A user as another reads it: a reference without the identities only its owner reads. */
    static JsonObject userRef(Store store, String guid) {
        JsonObject payload = store.users.get(guid).payload();
        payload.remove("authProviders");
        JsonObject ref = new JsonObject();
        ref.add("user", Store.envelope("users/" + guid, payload));
        return ref;
    }

    /** The Activity envelope as the given user reads it. */
    static JsonObject envelope(Store store, Store.Activity activity, Store.User reader) {
        String uri = "activities/" + activity.guid;
        JsonObject data = new JsonObject();
        data.addProperty("guid", activity.guid);
        data.addProperty("created_date", activity.createdDate);
        data.addProperty("featured", false);
        data.add("properties", activity.properties.deepCopy());
        JsonObject activityObject = new JsonObject();
        activityObject.add("data", data);

        JsonObject relations = new JsonObject();
        relations.add("owner", userRef(store, activity.ownerGuid));
        JsonObject relationsObject = new JsonObject();
        relationsObject.add("data", relations);

        int comments = 0;
        for (Store.Activity other : store.activities.values()) {
            if (other.target.equals(activity.guid)) {
                comments++;
            }
        }
        JsonObject commentsCount = new JsonObject();
        commentsCount.addProperty("numberOfComments", comments);
        JsonObject likesCount = new JsonObject();
        likesCount.addProperty("numberOfLikes", activity.likes.size());
        JsonObject likeStatus = new JsonObject();
        Long liked = activity.likes.get(reader.guid);
        likeStatus.addProperty("isLiked", liked != null);
        likeStatus.addProperty("date", liked != null ? liked : 0);

        JsonObject payload = new JsonObject();
        payload.add("activity", activityObject);
        payload.add("relations", relationsObject);
        payload.add("commentsCount", Store.envelope(uri + "/comments/count", commentsCount));
        payload.add("likesCount", Store.envelope(uri + "/likes/count", likesCount));
        payload.add("likeStatus", Store.envelope(uri + "/likes/status", likeStatus));
        return Store.envelope(uri, payload);
    }

    static List<JsonObject> snapshot(Store store) {
        List<JsonObject> activities = new ArrayList<>();
        for (Store.Activity activity : store.activities.values()) {
            JsonObject snapshot = new JsonObject();
            snapshot.addProperty("guid", activity.guid);
            snapshot.addProperty("app", activity.appGuid);
            snapshot.addProperty("target", activity.target);
            snapshot.add("text", activity.properties.get("text"));
            snapshot.add("image", activity.properties.has("image_list") ? activity.properties.getAsJsonArray("image_list").get(0) : null);
            snapshot.add("tags", activity.tags.deepCopy());
            snapshot.addProperty("likes", activity.likes.size());
            activities.add(snapshot);
        }
        return activities;
    }
}
