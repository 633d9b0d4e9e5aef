// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file serves cloud saves, leaderboards and scores, and the generic "batch" read.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Procedures for saves (games/<app>/saves), leaderboards (games/<app>/leaderboards[/<id>]), their
 * scores and score submissions, and batch, which reads every uri of a pattern.
 */
class LeaderboardApi {

    private static final String BOARD = "games/([^/]+)/leaderboards/([^/]+)";

    static void register(Backend backend) {
        backend.on("create", "games/([^/]+)/saves", call -> {
            Store.App app = app(call);
            if (app == null) {
                return null;
            }
            app.saves.put(call.user.guid, call.body.get("data").getAsString());
            return Backend.reply(201, call.uri, call.body);
        });
        backend.on("read", "games/([^/]+)/saves", call -> {
            Store.App app = app(call);
            if (app == null || !app.saves.containsKey(call.user.guid)) {
                return null;
            }
            JsonObject save = new JsonObject();
            save.addProperty("data", app.saves.get(call.user.guid));
            return Backend.reply(200, call.uri, save);
        });

        backend.on("read", "games/([^/]+)/leaderboards", call -> {
            Store.App app = app(call);
            if (app == null) {
                return null;
            }
            JsonArray boards = new JsonArray();
            for (Store.Leaderboard board : page(call, List.copyOf(app.leaderboards.values()))) {
                boards.add(Store.envelope(call.uri + "/" + board.id, leaderboard(backend.store, call, board)));
            }
            return Backend.reply(200, call.uri, boards);
        });
        backend.on("read", BOARD, call -> {
            Store.Leaderboard board = board(call);
            return board == null ? null : Backend.reply(200, call.uri, leaderboard(backend.store, call, board));
        });
        backend.on("create", BOARD + "/progress", call -> {
            Store.Leaderboard board = board(call);
            if (board == null) {
                return null;
            }
            JsonObject rank = new JsonObject();
            rank.addProperty("rank", board.submit(call.user.guid, call.body.get("score").getAsInt()));
            return Backend.reply(201, call.uri, rank);
        });
        backend.on("read", BOARD + "/(users|following/users|others/users)", call -> {
            Store.Leaderboard board = board(call);
            if (board == null) {
                return null;
            }
            String type = call.path.group(3);
            Predicate<String> followed = call.user.followed::contains;
            Predicate<String> filter = type.equals("users") ? guid -> true : type.equals("following/users") ? followed
                    : followed.negate().and(guid -> !guid.equals(call.user.guid));
            JsonArray scores = new JsonArray();
            for (String guid : page(call, board.ranked().stream().filter(filter).collect(Collectors.toList()))) {
                scores.add(score(backend.store, call, board, guid));
            }
            return Backend.reply(200, call.uri, scores);
        });

        backend.on("read", "batch", call -> {
            JsonArray items = new JsonArray();
            for (JsonElement parameter : call.body.getAsJsonArray("parameters")) {
                String uri = call.body.get("pattern").getAsString().replace("*", parameter.getAsString());
                JsonObject item = backend.route(call.user, call.app, "read", uri, new JsonObject());
                if (item.get("responseCode").getAsInt() / 100 == 2) {
                    items.add(Store.envelope(item.get("uri").getAsString(), item.get("data")));
                }
            }
            return Backend.reply(200, call.uri, items);
        });
    }

    /** The caller's app when the uri names it, else null. */
    private static Store.App app(Backend.Call call) {
        return call.app.guid.equals(call.path.group(1)) ? call.app : null;
    }

    private static Store.Leaderboard board(Backend.Call call) {
        Store.App app = app(call);
        return app == null ? null : app.leaderboards.get(call.path.group(2));
    }

    /** The part of the list that the body's "limit":[offset,count] asks for; all without a limit. */
    private static <T> List<T> page(Backend.Call call, List<T> items) {
        if (!call.body.has("limit")) {
            return items;
        }
        JsonArray limit = call.body.getAsJsonArray("limit");
        int from = Math.min(limit.get(0).getAsInt(), items.size());
        return items.subList(from, Math.min(from + limit.get(1).getAsInt(), items.size()));
    }

    /** Leaderboard payload: its metadata and the caller's own score (data null without one). */
    private static JsonObject leaderboard(Store store, Backend.Call call, Store.Leaderboard board) {
        String uri = "games/" + call.app.guid + "/leaderboards/" + board.id;
        JsonObject metaData = new JsonObject();
        metaData.addProperty("dev_id_string", board.id);
        metaData.addProperty("name", board.name);
        metaData.addProperty("units", "");
        metaData.addProperty("direction", board.direction);
        metaData.addProperty("format", "");
        metaData.addProperty("published", "1");
        JsonObject payload = new JsonObject();
        payload.add("leaderboard", Store.envelope(uri + "/metadata", metaData));
        payload.add("myScore", board.scores.containsKey(call.user.guid) ? score(store, call, board, call.user.guid)
                : Store.envelope(uri + "/users/" + call.user.guid, JsonNull.INSTANCE));
        return payload;
    }

    /** LeaderboardScore envelope: the user, the score and the rank. */
    private static JsonObject score(Store store, Backend.Call call, Store.Leaderboard board, String userGuid) {
        JsonObject score = new JsonObject();
        score.add("user", Store.envelope("users/" + userGuid, store.users.get(userGuid).payload()));
        score.addProperty("value", board.scores.get(userGuid));
        score.addProperty("rank", board.rank(userGuid));
        return Store.envelope("games/" + call.app.guid + "/leaderboards/" + board.id + "/users/" + userGuid, score);
    }
}
