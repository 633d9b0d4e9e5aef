// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file serves following and unfollowing users.
package stubs.backend;

import com.google.gson.JsonObject;

/**
 * Procedures for the follow relation: "following" create and delete with {"entity": guid}.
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
    }
}
