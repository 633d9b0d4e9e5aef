// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file serves invites: referral bundles and their links, tracked installs and sent invites.
package stubs.backend;

import com.google.gson.JsonObject;

/**
 * Procedures of invites: "bundles" create keeps the referral map under a new token and answers a
 * link carrying it; "bundles/<token>" update answers the map; "trackinstalls" create records the
 * install and answers the token its referrer carries; "trackinvites/<provider>" create records a
 * sent invite.
 */
class InviteApi {

    static void register(final Backend backend) {
        final Store store = backend.store;

        backend.on("create", "bundles", call -> {
            String token = Store.newGuid();
            store.bundles.put(token, call.body.deepCopy());
            JsonObject data = new JsonObject();
            data.addProperty("url", backend.getApiUrl() + "invite/" + token);
            data.addProperty("token", token);
            return Backend.reply(201, call.uri, data);
        });

        backend.on("update", "bundles/([^/]+)", call -> {
            JsonObject bundle = store.bundles.get(call.path.group(1));
            return bundle == null ? null : Backend.reply(200, call.uri, bundle.deepCopy());
        });

        backend.on("create", "trackinstalls", call -> {
            store.installs.add(call.body.deepCopy());
            String referrer = call.body.has("referrer") && !call.body.get("referrer").isJsonNull() ? call.body.get("referrer").getAsString() : "";
            JsonObject data = new JsonObject();
            data.addProperty("token", "");
            for (String token : store.bundles.keySet()) {
                if (referrer.contains(token)) {
                    data.addProperty("token", token);
                }
            }
            return Backend.reply(201, call.uri, data);
        });

        backend.on("create", "trackinvites/([^/]+)", call -> {
            JsonObject sent = call.body.deepCopy();
            sent.addProperty("user", call.user.guid);
            sent.addProperty("provider", call.path.group(1));
            store.invitesSent.add(sent);
            return Backend.reply(201, call.uri, new JsonObject());
        });
    }
}
