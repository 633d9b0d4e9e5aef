// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file serves the current user's procedures: linking and unlinking identities, the user_info
// profile update (display name, avatar) and the avatar upload.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * The procedures behind CurrentUser and UploadAvatar.
 */
final class UserApi {

    private UserApi() {
    }

    static void register(Backend backend) {
        Store store = backend.store;

        // Links an identity, or with user_info applies display_name/avatar unless update_* is false.
        // An identity another user holds answers that user, with the salt and password whose sha1 it
        // now accepts as that user's secret.
        backend.on("update", "sessions/([^/]+)/providers/([^/]+)", call -> {
            Store.User user = call.user;
            if (!call.path.group(1).equals(user.guid)) {
                return Backend.failure(403, "Not your session");
            }
            String provider = call.path.group(2);
            JsonObject info = call.body.getAsJsonObject("info");
            if (provider.equals("user_info")) {
                if (isUpdated(call.body, "update_display_name") && info.has("display_name")) {
                    user.displayName = info.get("display_name").getAsString();
                }
                if (isUpdated(call.body, "update_avatar") && info.has("avatar")) {
                    user.avatar = info.get("avatar").getAsString();
                }
                return Backend.reply(200, call.uri, user.payload());
            }
            String externalId = info.get("user_id").getAsString();
            for (Store.User other : store.users.values()) {
                if (other != user && externalId.equals(other.identities.get(provider))) {
                    String salt = Store.newGuid();
                    String password = Store.newGuid();
                    other.secrets.add(Backend.sha1(salt + password));
                    JsonObject payload = other.payload();
                    JsonObject data = payload.getAsJsonObject("user").getAsJsonObject("data");
                    data.addProperty("salt", salt);
                    data.addProperty("password", password);
                    return Backend.reply(200, call.uri, payload);
                }
            }
            user.identities.put(provider, externalId);
            return Backend.reply(200, call.uri, user.payload());
        });

        backend.on("delete", "sessions/([^/]+)/providers/([^/]+)", call -> {
            if (!call.path.group(1).equals(call.user.guid)) {
                return Backend.failure(403, "Not your session");
            }
            call.user.identities.remove(call.path.group(2));
            return Backend.reply(200, call.uri, call.user.payload());
        });

        // Body {"base64Image":"data:<type>;base64,<bytes>"}: serves the image and makes it the avatar.
        backend.on("create", "uploadavatar", call -> {
            String image = call.body.get("base64Image").getAsString();
            int comma = image.indexOf(',');
            String contentType = image.substring("data:".length(), image.indexOf(';'));
            String url = backend.storeImage(Base64.getMimeDecoder().decode(image.substring(comma + 1)), contentType);
            call.user.avatar = url;
            JsonObject data = new JsonObject();
            data.addProperty("imageURL", url);
            return Backend.reply(201, call.uri, data);
        });
    }

    private static boolean isUpdated(JsonObject body, String flag) {
        JsonElement value = body.get(flag);
        return value == null || value.getAsBoolean();
    }
}
