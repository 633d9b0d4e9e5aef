// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file serves the procedures of the SDK's other public operations: users, batch reads, one activity,
// identities both ways, password resets, user properties, push registrations and pushes, received invites
// and the game read.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Procedures of the other public operations, registered on a Backend.
 */
class OperationsApi {

    static void register(final Backend backend) {
        final Store store = backend.store;

        backend.on("read", "users/([^/]+)", call -> {
            Store.User user = store.users.get(call.path.group(1));
            return user == null ? null : Backend.reply(200, call.uri, user.payload());
        });

        backend.on("read", "users/([^/]+)/games/([^/]+)/authproviders", call -> {
            Store.User user = store.users.get(call.path.group(1));
            if (user == null) {
                return null;
            }
            JsonObject providers = new JsonObject();
            user.identities.forEach(providers::addProperty);
            return Backend.reply(200, call.uri, providers);
        });

        backend.on("read", "users/authprovider/([^/]+)/([^/]+)", call -> {
            for (Store.User user : store.users.values()) {
                if (call.path.group(2).equals(user.identities.get(call.path.group(1)))) {
                    JsonObject data = new JsonObject();
                    data.addProperty("guid_user", user.guid);
                    return Backend.reply(200, call.uri, data);
                }
            }
            return null;
        });

        backend.on("create", "resetpassword", call -> {
            store.passwordResets.add(call.body.get("email").getAsString());
            return Backend.reply(201, call.uri, new JsonObject());
        });

        backend.on("update", "users/([^/]+)/basic", call -> {
            if (!call.user.guid.equals(call.path.group(1))) {
                return Backend.failure(403, "Not your user");
            }
            JsonObject properties = JsonParser.parseString(call.body.get("properties").getAsString()).getAsJsonObject();
            call.user.properties.entrySet().clear();
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                call.user.properties.add(entry.getKey(), entry.getValue());
            }
            return Backend.reply(200, call.uri, call.user.payload());
        });

        backend.on("create", "pushnotifications", call -> {
            JsonObject push = call.body.deepCopy();
            push.addProperty("from", call.user.guid);
            store.pushes.add(push);
            return Backend.reply(201, call.uri, new JsonObject());
        });

        backend.on("create", "users/pushnotifications", call -> {
            call.user.pushRegistration = call.body.deepCopy();
            return Backend.reply(201, call.uri, new JsonObject());
        });

        backend.on("update", "users/pushnotifications", call -> {
            if (call.user.pushRegistration == null) {
                call.user.pushRegistration = new JsonObject();
            }
            call.user.pushRegistration.add("language", call.body.get("language"));
            return Backend.reply(200, call.uri, new JsonObject());
        });

        backend.on("update", "trackinvites/([^/]+)", call -> {
            for (JsonElement inviteId : call.body.getAsJsonArray("invite_ids")) {
                JsonObject received = new JsonObject();
                received.addProperty("user", call.user.guid);
                received.addProperty("provider", call.path.group(1));
                received.add("invite_id", inviteId);
                store.invitesReceived.add(received);
            }
            return Backend.reply(200, call.uri, new JsonObject());
        });

        backend.on("read", "games/([^/]+)", call -> {
            Store.App app = store.apps.get(call.path.group(1));
            if (app == null) {
                return null;
            }
            JsonObject game = new JsonObject();
            game.add("game", app.authPayload().get("game"));
            return Backend.reply(200, call.uri, game);
        });
    }
}
