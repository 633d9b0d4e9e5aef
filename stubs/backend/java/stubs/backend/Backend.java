// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// It runs a WAMP dealer over WebSocket and an HTTP server for images and files, both on 127.0.0.1, checks
// the auth secret and serves the API procedures from a handler table.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend replacement: start it, point the SDK's API/WAMP_ENDPOINT at getApiUrl(), WAMP_BASE_URL at
 * getWampUrl(), SHARED_SECRET at the constructor's secret, and init with an app id given to addApp.
 */
public class Backend {

    /** A WAMP ERROR reply; the message is the error uri. */
    static class WampException extends Exception {
        WampException(String errorUri) {
            super(errorUri);
        }
    }

    /** One API call: the caller, its app, the bare uri, the body without headers, the uri match. */
    static class Call {
        final Store.User user;
        final Store.App app;
        final String uri;
        final JsonObject body;
        final Matcher path;

        Call(Store.User user, Store.App app, String uri, JsonObject body, Matcher path) {
            this.user = user;
            this.app = app;
            this.uri = uri;
            this.body = body;
            this.path = path;
        }
    }

    /** Runs with the store locked; returns the reply kwargs, or null for a missing resource (404). */
    interface Handler {
        JsonObject handle(Call call);
    }

    private static class Route {
        final String operation;
        final Pattern uri;
        final Handler handler;

        Route(String operation, Pattern uri, Handler handler) {
            this.operation = operation;
            this.uri = uri;
            this.handler = handler;
        }
    }

    final Store store = new Store();
    private final String sharedSecret;
    private final List<Route> routes = new ArrayList<>();
    private Dealer dealer;
    private HttpServer http;

    public Backend(String sharedSecret) {
        this.sharedSecret = sharedSecret;

        on("create", "analytics", call -> {
            JsonObject event = new JsonObject();
            event.addProperty("user", call.user.guid);
            event.add("event", call.body.get("event"));
            event.add("properties", call.body.get("properties"));
            store.analyticsEvents.add(event);
            return reply(201, call.uri, new JsonObject());
        });
        UserApi.register(this);
        LeaderboardApi.register(this);
        OperationsApi.register(this);
        ActivityApi.register(this);
        FollowApi.register(this);
        NotificationApi.register(this);
        InviteApi.register(this);
    }

    /** Adds a handler for an operation (create/read/update/delete) and a regex the whole uri must match. */
    void on(String operation, String uriRegex, Handler handler) {
        routes.add(new Route(operation, Pattern.compile(uriRegex), handler));
    }

    static JsonObject reply(int responseCode, String uri, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", responseCode);
        reply.addProperty("uri", uri);
        reply.add("data", data);
        return reply;
    }

    static JsonObject failure(int code, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("errorCode", code);
        data.addProperty("errorMsg", message);
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", code);
        reply.add("data", data);
        return reply;
    }

    public Backend addApp(String appId, String displayName) {
        synchronized (store) {
            store.apps.put(appId, new Store.App(appId, displayName));
        }
        return this;
    }

    /** Adds (or replaces, without scores) a leaderboard; direction "DESC" ranks higher scores first, else lower. */
    public Backend addLeaderboard(String appId, String id, String name, String direction) {
        synchronized (store) {
            store.apps.get(appId).leaderboards.put(id, new Store.Leaderboard(id, name, direction));
        }
        return this;
    }

    /** Adds an invite provider to the app's game data (InviteProvider payload: id, name, properties?...). */
    public Backend addInviteProvider(String appId, JsonObject provider) {
        synchronized (store) {
            store.apps.get(appId).inviteProviders.add(provider.deepCopy());
        }
        return this;
    }

    /** Makes one user follow another; the followed user is told, as by the API. */
    public void follow(String userGuid, String followedGuid) {
        synchronized (store) {
            if (store.users.get(userGuid).followed.add(followedGuid)) {
                store.notify(followedGuid, userGuid, "follow", "users/" + followedGuid);
            }
        }
    }

    /** Makes a user like an activity. */
    public void like(String activityGuid, String userGuid) {
        synchronized (store) {
            store.activities.get(activityGuid).likes.put(userGuid, System.currentTimeMillis() / 1000);
        }
    }

    /** The user's best score on the app's leaderboard, or null. */
    public Integer score(String appId, String leaderboardId, String userGuid) {
        synchronized (store) {
            return store.apps.get(appId).leaderboards.get(leaderboardId).scores.get(userGuid);
        }
    }

    public void start() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                Store.Blob blob;
                synchronized (store) {
                    blob = store.blobs.get(exchange.getRequestURI().getPath().substring(1));
                }
                if (blob == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", blob.contentType);
                    exchange.sendResponseHeaders(200, blob.bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(blob.bytes);
                    }
                }
                exchange.close();
            });
            http.start();
            dealer = new Dealer(this);
            dealer.startAndWait();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        try {
            dealer.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
    }

    public String getWampUrl() {
        return "ws://127.0.0.1:" + dealer.getPort() + "/";
    }

    /** The SDK's API and WAMP_ENDPOINT settings: every API procedure is this plus the uri. */
    public String getApiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Serves the bytes at getApiUrl() + "images/<id>" and returns that URL (after start()). */
    public String storeImage(byte[] bytes, String contentType) {
        return serve("images/" + Store.newGuid(), bytes, contentType);
    }

    /** Serves the bytes at getApiUrl() + "files/<name>" and returns that URL (after start()). */
    public String serveFile(String name, byte[] bytes) {
        String type = URLConnection.guessContentTypeFromName(name);
        return serve("files/" + name, bytes, type != null ? type : "application/octet-stream");
    }

    private String serve(String path, byte[] bytes, String contentType) {
        synchronized (store) {
            store.blobs.put(path, new Store.Blob(bytes, contentType));
        }
        return getApiUrl() + path;
    }

    /** Every analytics event received so far: {"user":guid,"event":name,"properties":{...}}. */
    public List<JsonObject> analyticsEvents() {
        synchronized (store) {
            return new ArrayList<>(store.analyticsEvents);
        }
    }

    /** A user as the SDK reads it (InternalUser payload: user.data and authProviders.data), or null. */
    public JsonObject user(String guid) {
        synchronized (store) {
            Store.User user = store.users.get(guid);
            return user != null ? user.payload() : null;
        }
    }

    /** Every activity and comment so far, oldest first: {"guid","app","target","text","image","tags","likes"}. */
    public List<JsonObject> activities() {
        synchronized (store) {
            return ActivityApi.snapshot(store);
        }
    }

    /** The user's notifications, newest first, as "type read" or "type unread". */
    public List<String> notifications(String userGuid) {
        synchronized (store) {
            List<String> notifications = new ArrayList<>();
            for (Store.Notification notification : NotificationApi.owned(store, userGuid)) {
                notifications.add(notification.type + (notification.read ? " read" : " unread"));
            }
            return notifications;
        }
    }

    public boolean hasUser(String guid) {
        synchronized (store) {
            return store.users.containsKey(guid);
        }
    }

    /** Adds a user holding one identity; returns its guid. */
    public String addUser(String displayName, String provider, String externalId) {
        synchronized (store) {
            Store.User user = store.newUser(Store.newGuid());
            user.displayName = displayName;
            user.identities.put(provider, externalId);
            return user.guid;
        }
    }

    /** Stores an activity by the user in the app's feed, as a post would; returns its guid. */
    public String addActivity(String appId, String ownerGuid, String text) {
        synchronized (store) {
            JsonObject properties = new JsonObject();
            properties.addProperty("text", text);
            Store.Activity activity = new Store.Activity(appId, ownerGuid, appId, properties, new JsonArray());
            store.activities.put(activity.guid, activity);
            return activity.guid;
        }
    }

    /** Emails a password reset was asked for. */
    public List<String> passwordResets() {
        synchronized (store) {
            return new ArrayList<>(store.passwordResets);
        }
    }

    /** Pushes sent so far: {"guid_users":[...],"message","dialog_id","from"}. */
    public List<JsonObject> pushes() {
        synchronized (store) {
            return new ArrayList<>(store.pushes);
        }
    }

    /** The user's push registration {"token","language"}, or null. */
    public JsonObject pushRegistration(String userGuid) {
        synchronized (store) {
            JsonObject registration = store.users.get(userGuid).pushRegistration;
            return registration == null ? null : registration.deepCopy();
        }
    }

    /** Received invites: {"user","provider","invite_id"}. */
    public List<JsonObject> invitesReceived() {
        synchronized (store) {
            return new ArrayList<>(store.invitesReceived);
        }
    }

    /** Sent invites: {"invite_id","invite_user_provider_ids","user","provider"}. */
    public List<JsonObject> invitesSent() {
        synchronized (store) {
            return new ArrayList<>(store.invitesSent);
        }
    }

    /** Tracked installs: the request bodies ("referrer", "device_brand", ...). */
    public List<JsonObject> installs() {
        synchronized (store) {
            return new ArrayList<>(store.installs);
        }
    }

    /** The WAMP sockets still open. */
    public int connections() {
        return dealer.getConnections().size();
    }

    /** Forgets every sign-in: the next API call on each socket gets a session error. */
    public void expireSessions() {
        synchronized (store) {
            for (WebSocket conn : dealer.getConnections()) {
                Dealer.Session session = conn.getAttachment();
                if (session != null) {
                    session.user = null;
                }
            }
        }
    }

    /** A CALL on a session: "auth", or an API procedure answered from the handler table. */
    JsonObject call(Dealer.Session session, String procedure, JsonObject kwargs) throws WampException {
        if (procedure.equals("auth")) {
            return auth(session, kwargs);
        }
        if (!procedure.startsWith(getApiUrl())) {
            return failure(404, "Unknown procedure " + procedure);
        }
        String uri = procedure.substring(getApiUrl().length());
        JsonObject body = kwargs.deepCopy();
        JsonElement headers = body.remove("headers");
        String operation = headers != null && headers.isJsonObject() && headers.getAsJsonObject().has("Operation")
                ? headers.getAsJsonObject().get("Operation").getAsString() : "read";
        synchronized (store) {
            if (session.user == null) {
                return failure(1001, "No session");
            }
            return route(session.user, session.app, operation, uri, body);
        }
    }

    /** Answers one API call of the user from the handler table; the store is locked. */
    JsonObject route(Store.User user, Store.App app, String operation, String uri, JsonObject body) {
        for (Route route : routes) {
            Matcher matcher = route.uri.matcher(uri);
            if (route.operation.equals(operation) && matcher.matches()) {
                try {
                    JsonObject reply = route.handler.handle(new Call(user, app, uri, body, matcher));
                    return reply != null ? reply : failure(404, "Not found: " + uri);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return failure(500, e.toString());
                }
            }
        }
        return failure(404, "No " + operation + " for " + uri);
    }

    /** Checks _secret = sha1(appId:userSecret:sharedSecret):appId:userSecret and binds the session to the user. */
    private JsonObject auth(Dealer.Session session, JsonObject kwargs) throws WampException {
        String[] parts = kwargs.has("_secret") ? kwargs.get("_secret").getAsString().split(":", -1) : new String[0];
        if (parts.length != 3 || !sha1(parts[1] + ":" + parts[2] + ":" + sharedSecret).equalsIgnoreCase(parts[0])) {
            throw new WampException("getsocial.error.invalid_secret");
        }
        synchronized (store) {
            Store.App app = store.apps.get(parts[1]);
            if (app == null) {
                throw new WampException("getsocial.error.unknown_app");
            }
            Store.User user;
            if (kwargs.has("_guid") && !kwargs.get("_guid").isJsonNull()) {
                user = store.users.get(kwargs.get("_guid").getAsString());
                if (user == null || !user.secrets.contains(parts[2])) {
                    throw new WampException("getsocial.error.invalid_user");
                }
            } else {
                user = store.newUser(parts[2]);
            }
            session.user = user;
            session.app = app;

            JsonObject game = new JsonObject();
            game.addProperty("ttl", -1);
            game.add("data", app.authPayload());
            JsonObject userReply = new JsonObject();
            userReply.addProperty("ttl", -1);
            userReply.add("data", user.payload());
            JsonObject data = new JsonObject();
            data.add("game", game);
            data.add("user", userReply);
            JsonObject response = new JsonObject();
            response.add("data", data);
            JsonObject reply = new JsonObject();
            reply.add("response", response);
            return reply;
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
