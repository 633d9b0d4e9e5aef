// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file serves following and unfollowing users, and the lists of followed users, followers and likers.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Procedures for the follow relation: "following" create and delete with {"entity": guid}, and
 * the user lists GetCoreEntityList reads, {"limit":[offset,count]}, as user references with the
 * reader's relationship status and the listed user's relationship counts.
 */
class FollowApi {

    static void register(Backend backend) {
        final Store store = backend.store;

        backend.on("create", "following", call -> {
            String followed = call.body.get("entity").getAsString();
            if (!store.users.containsKey(followed)) {
                return null;
            }
            if (call.user.followed.add(followed)) {
                store.notify(followed, call.user.guid, "follow", "users/" + followed);
            }
            return Backend.reply(201, call.uri, new JsonObject());
        });

        backend.on("delete", "following", call -> {
            call.user.followed.remove(call.body.get("entity").getAsString());
            return Backend.reply(200, call.uri, new JsonObject());
        });

        backend.on("read", "users/([^/]+)/following/users", call -> {
            Store.User user = store.users.get(call.path.group(1));
            return user == null ? null : page(store, call, new ArrayList<>(user.followed));
        });

        backend.on("read", "users/([^/]+)/followers/users", call -> {
            String guid = call.path.group(1);
            return store.users.containsKey(guid) ? page(store, call, followers(store, guid)) : null;
        });

        backend.on("read", "activities/([^/]+)/likes", call -> {
            Store.Activity activity = store.activities.get(call.path.group(1));
            return activity == null ? null : page(store, call, new ArrayList<>(activity.likes.keySet()));
        });
    }

    private static List<String> followers(Store store, String guid) {
        List<String> followers = new ArrayList<>();
        for (Store.User user : store.users.values()) {
            if (user.followed.contains(guid)) {
                followers.add(user.guid);
            }
        }
        return followers;
    }

    /** The users at [offset, offset + count) as {"user": InternalUser envelope} references. */
    private static JsonObject page(Store store, Backend.Call call, List<String> guids) {
        JsonArray limit = call.body.getAsJsonArray("limit");
        int from = limit.get(0).getAsInt();
        JsonArray data = new JsonArray();
        for (int i = from; i < Math.min(guids.size(), from + limit.get(1).getAsInt()); i++) {
            Store.User user = store.users.get(guids.get(i));
            // Without the identities only their owner reads.
            JsonObject payload = user.payload();
            payload.remove("authProviders");
            JsonObject status = new JsonObject();
            status.addProperty("isFollowed", call.user.followed.contains(user.guid));
            payload.add("relationshipStatus", Store.envelope("users/" + user.guid + "/relationship", status));
            JsonObject summary = new JsonObject();
            summary.addProperty("numberOfFollowers", followers(store, user.guid).size());
            summary.addProperty("numberOfFollowed", user.followed.size());
            summary.addProperty("numberOfUsersFollowed", user.followed.size());
            for (String kind : new String[]{"Causes", "Charities", "Developers", "Games"}) {
                summary.addProperty("numberOf" + kind + "Followed", 0);
            }
            payload.add("relationshipsSummary", Store.envelope("users/" + user.guid + "/relationships", summary));
            JsonObject ref = new JsonObject();
            ref.add("user", Store.envelope("users/" + user.guid, payload));
            data.add(ref);
        }
        return Backend.reply(200, call.uri, data);
    }
}
