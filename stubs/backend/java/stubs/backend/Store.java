// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file holds its state: apps with their saves, leaderboards and invite providers, users, referral
// bundles, installs and invites, served byte blobs and analytics events. Guard every access with
// synchronized (store).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * In-memory state of the backend replacement.
 */
class Store {

    final Map<String, App> apps = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    /** Served over HTTP, keyed by path below the API url (e.g. "images/3"). */
    final Map<String, Blob> blobs = new HashMap<>();
    final List<JsonObject> analyticsEvents = new ArrayList<>();
    /** Emails a password reset was asked for. */
    final List<String> passwordResets = new ArrayList<>();
    /** Pushes sent to users: the request body plus "from". */
    final List<JsonObject> pushes = new ArrayList<>();
    /** Received invites: {"user","provider","invite_id"}. */
    final List<JsonObject> invitesReceived = new ArrayList<>();
    /** Referral bundles (the inviter's map with "$provider") by their token. */
    final Map<String, JsonObject> bundles = new HashMap<>();
    /** Tracked installs: the request bodies. */
    final List<JsonObject> installs = new ArrayList<>();
    /** Sent invites: {"invite_id","invite_user_provider_ids","user","provider"}. */
    final List<JsonObject> invitesSent = new ArrayList<>();
    /** Activities and comments (whose target is their activity's guid), oldest first. */
    final Map<String, Activity> activities = new LinkedHashMap<>();
    /** Made when someone comments on or likes a user's activity, or follows the user; oldest first. */
    final List<Notification> notifications = new ArrayList<>();
    private int userCount;
    private long clock;

    User newUser(String secret) {
        User user = new User(newGuid(), secret, "Player " + (++userCount));
        users.put(user.guid, user);
        return user;
    }

    /** Tells the owner that the origin user acted on the subject; nobody is told of their own acts. */
    void notify(String ownerGuid, String originGuid, String type, String subjectUri) {
        if (!ownerGuid.equals(originGuid)) {
            notifications.add(new Notification(notifications.size() + 1, ownerGuid, originGuid, type, subjectUri));
        }
    }

    /** Time in ms that never repeats nor goes back: stamps the unread counts the SDK keeps the newest of. */
    long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    static String newGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The resource envelope the SDK parses: {"uri":..., "data":...}. */
    static JsonObject envelope(String uri, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("uri", uri);
        envelope.add("data", data);
        return envelope;
    }

    /** A game; its id is the key the SDK's init gets and its guid. */
    static class App {
        final String guid;
        String displayName;
        final String developerGuid = newGuid();
        String developerName = "Developer";
        /** Every key AuthGame's getters read. */
        final JsonObject properties = new JsonObject();
        final Map<String, Leaderboard> leaderboards = new LinkedHashMap<>();
        /** user guid -> the user's last saved state */
        final Map<String, String> saves = new HashMap<>();
        /** InviteProvider payloads: id, name, description, image_url, display_order, properties?... */
        final List<JsonObject> inviteProviders = new ArrayList<>();

        App(String guid, String displayName) {
            this.guid = guid;
            this.displayName = displayName;
            properties.addProperty("invite_subject", "");
            properties.addProperty("invite_text", "");
            properties.addProperty("invite_image", "");
            properties.addProperty("sdk_disabled", false);
            properties.addProperty("chat_disabled", true);
            properties.add("analytics_disabled_events", new JsonArray());
            properties.addProperty("analytics_track_people", false);
        }

        /** AuthGame payload: the game, its developer, push summary and invite providers. */
        JsonObject authPayload() {
            JsonObject game = new JsonObject();
            game.addProperty("guid", guid);
            game.addProperty("display_name", displayName);
            game.add("properties", properties.deepCopy());

            JsonObject developer = new JsonObject();
            developer.addProperty("guid", developerGuid);
            developer.addProperty("display_name", developerName);
            JsonObject developerPayload = new JsonObject();
            developerPayload.add("developer", envelope("developers/" + developerGuid, developer));

            JsonObject push = new JsonObject();
            push.addProperty("enabled", false);
            push.addProperty("sender_id", "");

            JsonObject payload = new JsonObject();
            payload.add("game", envelope("games/" + guid, game));
            payload.add("developer", envelope("developers/" + developerGuid, developerPayload));
            payload.add("pushNotificationsSummary", envelope("games/" + guid + "/push", push));
            JsonArray providers = new JsonArray();
            for (JsonObject provider : inviteProviders) {
                providers.add(envelope("games/" + guid + "/inviteproviders/" + provider.get("id").getAsString(), provider.deepCopy()));
            }
            payload.add("inviteProviders", envelope("games/" + guid + "/inviteproviders", providers));
            return payload;
        }
    }

    static class User {
        final String guid;
        /** The device secret it was made with, and those handed out when it was claimed by identity. */
        final Set<String> secrets = new HashSet<>();
        String displayName;
        String avatar = "";
        /** provider -> external user id */
        final Map<String, String> identities = new LinkedHashMap<>();
        final JsonObject properties = new JsonObject();
        /** guids of the users this user follows */
        final Set<String> followed = new LinkedHashSet<>();
        /** {"token","language"}, or null before the user registers for pushes. */
        JsonObject pushRegistration;

        User(String guid, String secret, String displayName) {
            this.guid = guid;
            secrets.add(secret);
            this.displayName = displayName;
        }

        /** InternalUser payload: the user and its identities (the "authProviders" map). */
        JsonObject payload() {
            JsonObject user = new JsonObject();
            user.addProperty("guid", guid);
            user.addProperty("display_name", displayName);
            user.addProperty("avatar", avatar);
            user.add("properties", properties.deepCopy());

            JsonObject providers = new JsonObject();
            identities.forEach(providers::addProperty);

            JsonObject payload = new JsonObject();
            // Not "users/<guid>": the SDK's cache files a reply's parts by their uris, and this one
            // would overwrite the whole user.
            payload.add("user", envelope("users/" + guid + "/basic", user));
            payload.add("authProviders", envelope("users/" + guid + "/authproviders", providers));
            return payload;
        }
    }

    /** A leaderboard: each user's best score, ranked in its direction ("DESC": higher is better). */
    static class Leaderboard {
        final String id;
        final String name;
        final String direction;
        /** user guid -> best score, in the order first submitted */
        final Map<String, Integer> scores = new LinkedHashMap<>();

        Leaderboard(String id, String name, String direction) {
            this.id = id;
            this.name = name;
            this.direction = direction;
        }

        boolean better(int score, int than) {
            return direction.equals("DESC") ? score > than : score < than;
        }

        /** Keeps the score if it is the user's best and returns the user's rank. */
        int submit(String userGuid, int score) {
            Integer best = scores.get(userGuid);
            if (best == null || better(score, best)) {
                scores.put(userGuid, score);
            }
            return rank(userGuid);
        }

        /** 1 plus the number of users with a better score; equal scores share a rank. */
        int rank(String userGuid) {
            int score = scores.get(userGuid);
            return 1 + (int) scores.values().stream().filter(other -> better(other, score)).count();
        }

        /** User guids from the best score down. */
        List<String> ranked() {
            List<String> users = new ArrayList<>(scores.keySet());
            users.sort(Comparator.comparingInt(this::rank));
            return users;
        }
    }

    /** A post to an app's feed (target: the app guid), to a group (target: its name) or a comment. */
    static class Activity {
        final String guid = newGuid();
        final String appGuid;
        final String ownerGuid;
        final String target;
        final JsonObject properties;
        final JsonArray tags;
        final long createdDate = System.currentTimeMillis() / 1000;
        /** user guid -> date of the like (s) */
        final Map<String, Long> likes = new LinkedHashMap<>();

        Activity(String appGuid, String ownerGuid, String target, JsonObject properties, JsonArray tags) {
            this.appGuid = appGuid;
            this.ownerGuid = ownerGuid;
            this.target = target;
            this.properties = properties;
            this.tags = tags;
        }
    }

    /** type: "comment", "like" or "follow"; subject: the activity or the user acted on. */
    static class Notification {
        final String guid = newGuid();
        final long id;
        final String ownerGuid;
        final String originGuid;
        final String type;
        final String subjectUri;
        final long createdDate = System.currentTimeMillis() / 1000;
        boolean read;

        Notification(long id, String ownerGuid, String originGuid, String type, String subjectUri) {
            this.id = id;
            this.ownerGuid = ownerGuid;
            this.originGuid = originGuid;
            this.type = type;
            this.subjectUri = subjectUri;
        }
    }

    static class Blob {
        final byte[] bytes;
        final String contentType;

        Blob(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }
}
