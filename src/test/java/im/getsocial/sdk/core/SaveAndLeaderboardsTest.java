/*
 * Exercises saves and leaderboards against the backend that SdkTestCase starts, through three
 * paths: GetSocial's public calls, operations sent with SdkTestCase.send, and RawData reads that
 * hand back the backend's JSON. Each asynchronous call is wrapped by a helper (lastSave, submit,
 * raw, newUser). The helper stores the first callback's result in an AtomicReference and runs the
 * main looper through await until that result is set, so it returns a plain value or a "failed: "
 * string. addLeaderboards registers one descending and one ascending board before each test.
 * newUser swaps the signed-in user so that several users can score on the same board.
 */
package im.getsocial.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operations.GetLeaderboard;
import im.getsocial.sdk.core.operations.GetLeaderboardScores;
import im.getsocial.sdk.core.operations.GetLeaderboardsByIds;
import im.getsocial.sdk.core.operations.GetLeaderboardsByPage;
import im.getsocial.sdk.core.operations.GetSave;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.resources.LeaderboardScore;
import im.getsocial.sdk.core.util.Internet;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveAndLeaderboardsTest extends SdkTestCase {

    @Before
    public void addLeaderboards() {
        // JUnit runs SdkTestCase.startSdk first, so the backend already exists here. Both boards
        // are registered under APP_ID, and the chaining works because addLeaderboard returns the
        // backend.
        backend.addLeaderboard(APP_ID, "best", "Best score", "DESC").addLeaderboard(APP_ID, "lap", "Fastest lap", "ASC");
    }

    @Test
    public void lastSaveFailsBeforeAnySaveThenGivesTheSavedState() {
        signIn();
        // Before anything is saved, the failure message comes back with lastSave's "failed: "
        // prefix.
        assertEquals("failed: No save", lastSave());
        GetSocial.getInstance().save("{\"level\":3}");
        // save gives no callback, so the test polls lastSave until its answer is JSON rather than
        // a failure. The stored string is then read from that JSON's "data" field.
        await(10, () -> lastSave().startsWith("{"));
        assertEquals("{\"level\":3}", JsonParser.parseString(lastSave()).getAsJsonObject().get("data").getAsString());
    }

    @Test
    public void twoUsersSubmitScoresAndGetRanksInEachBoardsDirection() {
        signIn();
        // "best" was added as "DESC", so the higher score ranks first: 100 takes rank 1 and the
        // later 50 takes rank 2. "lap" was added as "ASC", so the lower score wins and 50 after
        // 100 also takes rank 1.
        assertEquals(1, submit("best", 100));
        assertEquals(1, submit("lap", 100));
        // The second pair of scores comes from a different signed-in user, so the ranks compare
        // two players.
        newUser();
        assertEquals(2, submit("best", 50));
        assertEquals(1, submit("lap", 50));
    }

    @Test
    public void leaderboardsAndScoresAreReadWithTheUsersOwnScore() {
        signIn();
        String first = GetSocial.getInstance().getCurrentUser().getGuid();
        submit("best", 10);
        String second = newUser();
        submit("best", 30);
        String me = newUser();
        submit("best", 20);
        // The reader follows the first user. The score type 2 read below expects only that
        // followed user's score.
        backend.follow(me, first);

        GetLeaderboardsByPage page = new GetLeaderboardsByPage();
        // With two boards registered, offset 1 skips the first one and leaves only "lap".
        page.offset = 1;
        page.count = 5;
        assertTrue(send(page));
        assertEquals(1, page.leaderboards.size());
        assertEquals("lap", page.leaderboards.get(0).getLeaderboardMetaData().getLeaderboardId());

        GetLeaderboardsByIds byIds = new GetLeaderboardsByIds();
        byIds.leaderboardIds = Collections.singleton("lap");
        assertTrue(send(byIds));
        assertEquals("Fastest lap", byIds.leaderboards.get(0).getLeaderboardMetaData().getName());

        GetLeaderboard one = new GetLeaderboard();
        one.leaderboardId = "best";
        assertTrue(send(one));
        Leaderboard best = one.leaderboard;
        // The board registered with "DESC" reports direction 2. getCurrentScore is the reader's
        // own entry: 20, ranked 2nd between 30 and 10.
        assertEquals(2, best.getLeaderboardMetaData().getDirection());
        assertEquals(me, best.getCurrentScore().getUser().getGuid());
        assertEquals(20, best.getCurrentScore().getValue());
        assertEquals(2, best.getCurrentScore().getRank());

        // Type 1 lists all three scores in rank order, so 30, 20 and 10 get ranks 1, 2 and 3. Type
        // 2 gives only the followed user's score, which keeps its board-wide rank 3. Type 3 gives
        // only the top score.
        assertEquals(List.of(second + "=30#1", me + "=20#2", first + "=10#3"), scores(1));
        assertEquals(List.of(first + "=10#3"), scores(2));
        assertEquals(List.of(second + "=30#1"), scores(3));
    }

    @Test
    public void rawReadsGiveTheBackendsJson() {
        signIn();
        submit("lap", 42);
        String me = GetSocial.getInstance().getCurrentUser().getGuid();

        // raw's text is parsed into JSON. Each object carries its resource path in "uri" and its
        // body in "data", and a single-board read embeds the reader's score as myScore.
        JsonObject one = json(raw(l -> RawData.getLeaderboard("lap", l)));
        assertEquals("games/" + APP_ID + "/leaderboards/lap", one.get("uri").getAsString());
        assertEquals(42, one.getAsJsonObject("data").getAsJsonObject("myScore").getAsJsonObject("data").get("value").getAsInt());
        JsonObject byIds = json(raw(l -> RawData.getLeaderboards(Collections.singleton("best"), l)));
        assertEquals("Best score", byIds.getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("data")
                .getAsJsonObject("leaderboard").getAsJsonObject("data").get("name").getAsString());
        // Paging from offset 0 with count 10 returns both registered boards.
        assertEquals(2, json(raw(l -> RawData.getLeaderboards(0, 10, l))).getAsJsonArray("data").size());
        JsonObject score = json(raw(l -> RawData.getLeaderboardScores("lap", 0, 10, 1, l))).getAsJsonArray("data").get(0).getAsJsonObject();
        // A score entry's uri is addressed by the board and then by the user's guid.
        assertEquals("games/" + APP_ID + "/leaderboards/lap/users/" + me, score.get("uri").getAsString());
        assertEquals(1, score.getAsJsonObject("data").get("rank").getAsInt());
    }

    @Test
    public void scoreSubmittedOfflineIsQueuedAndSentLater() {
        // As on a device, where the manifest's permission is granted: the SDK follows connectivity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // resetSdk sets Internet's initialized flag back to false, so this test calls init itself
        // after the grant and before signIn.
        Internet.init(activity);
        signIn();
        String me = GetSocial.getInstance().getCurrentUser().getGuid();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original NetworkInfo is kept so that setNetwork can restore it later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        setNetwork(connectivity, null);

        // Without an active network, submit fails at once with the queue message, and the backend
        // holds no score for this user.
        assertEquals("failed: Score queued, it is sent later", submit("best", 7));
        assertNull(backend.score(APP_ID, "best", me));

        setNetwork(connectivity, network);
        // Restoring the network delivers the queued score, with no second submit.
        await(10, () -> Integer.valueOf(7).equals(backend.score(APP_ID, "best", me)));
    }

    @Test
    public void readsWithoutASessionFail() {
        // There is no signIn here, so lastSave reports no user, the operation fails, and every
        // RawData read fails with a communications error.
        assertEquals("failed: No user in session", lastSave());
        assertFalse(send(new GetSave()));
        assertEquals("failed: Communications error", raw(l -> RawData.getLeaderboard("best", l)));
        assertEquals("failed: Communications error", raw(l -> RawData.getLeaderboards(0, 10, l)));
        assertEquals("failed: Communications error", raw(l -> RawData.getLeaderboards(Collections.singleton("best"), l)));
        assertEquals("failed: Communications error", raw(l -> RawData.getLeaderboardScores("best", 0, 10, 1, l)));
    }

    @Test
    public void unknownLeaderboardOrScoreTypeFails() {
        signIn();
        GetLeaderboard unknown = new GetLeaderboard();
        unknown.leaderboardId = "nope";
        assertFalse(send(unknown));
        String failure = raw(l -> RawData.getLeaderboardScores("nope", 0, 10, 1, l));
        // The raw failure text after the "failed: " prefix is itself the backend's JSON, with 404
        // in data.errorCode.
        assertEquals(404, json(failure.substring("failed: ".length())).getAsJsonObject("data").get("errorCode").getAsInt());
        // A score for an unknown board is reported as queued, in the same way as an offline
        // submit.
        assertEquals("failed: Score queued, it is sent later", submit("nope", 1));

        // Score type 4 lies outside the types 1 to 3 the other reads use, and it fails with a
        // communications error.
        assertEquals("failed: Communications error", raw(l -> RawData.getLeaderboardScores("best", 0, 10, 4, l)));
        // The session lock is free again: the next read goes through.
        assertEquals(0, json(raw(l -> RawData.getLeaderboardScores("best", 0, 10, 1, l))).getAsJsonArray("data").size());
    }

    /** Signs a new anonymous user in and returns its guid. */
    private String newUser() {
        // The reference stays null until a callback runs; "" marks completion and "failed" marks
        // an error.
        AtomicReference<String> done = new AtomicReference<>();
        // reset on the current user replaces it. The guid is read only after completion, so it is
        // the new user's.
        GetSocial.getInstance().getCurrentUser().reset(new CurrentUser.UpdateUserInfoObserver() {
            @Override
            public void onComplete() {
                done.set("");
            }

            @Override
            public void onError(Exception e) {
                done.set("failed");
            }
        });
        await(15, () -> done.get() != null);
        // An error fails the test here, so the caller never receives the old guid.
        assertEquals("", done.get());
        return GetSocial.getInstance().getCurrentUser().getGuid();
    }

    private String lastSave() {
        // The first callback decides the result: the saved data on success, otherwise "failed: "
        // followed by the message.
        AtomicReference<String> outcome = new AtomicReference<>();
        GetSocial.getInstance().getLastSave(new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                outcome.set(data);
            }

            @Override
            public void onFailure(String errorMessage) {
                outcome.set("failed: " + errorMessage);
            }
        });
        await(10, () -> outcome.get() != null);
        return outcome.get();
    }

    /** The rank, or "failed: <message>". */
    private Object submit(String leaderboardId, int score) {
        // The reference holds either an Integer rank or a String. That is why submit returns
        // Object, and why tests compare it with both ints and strings.
        AtomicReference<Object> outcome = new AtomicReference<>();
        GetSocial.getInstance().submitLeaderboardScore(leaderboardId, score, new GetSocial.OnOperationResultListener<Integer>() {
            @Override
            public void onSuccess(Integer rank) {
                outcome.set(rank);
            }

            @Override
            public void onFailure(Exception e) {
                outcome.set("failed: " + e.getMessage());
            }
        });
        await(10, () -> outcome.get() != null);
        return outcome.get();
    }

    /** The scores of a type as "guid=value#rank". */
    private static List<String> scores(int scoreType) {
        // Reads the first ten scores of "best" with the given score type, and fails the test if
        // the operation fails.
        GetLeaderboardScores read = new GetLeaderboardScores();
        read.leaderboardId = "best";
        read.count = 10;
        read.scoreType = scoreType;
        assertTrue(send(read));
        List<String> scores = new ArrayList<>();
        for (LeaderboardScore score : read.leaderboardScores) {
            scores.add(score.getUser().getGuid() + "=" + score.getValue() + "#" + score.getRank());
        }
        return scores;
    }

    /** The JSON text a RawData read gives, or "failed: <text>". */
    private static String raw(Consumer<OnRawDataListener> read) {
        // The Consumer receives this listener and makes the RawData call with it, so every RawData
        // read shares this waiting code.
        AtomicReference<String> outcome = new AtomicReference<>();
        read.accept(new OnRawDataListener() {
            @Override
            public void onSuccess(String data) {
                outcome.set(data);
            }

            @Override
            public void onFailure(String error) {
                outcome.set("failed: " + error);
            }
        });
        await(10, () -> outcome.get() != null);
        return outcome.get();
    }

    private static JsonObject json(String text) {
        // Parsing throws on text that is not a JSON object, which fails the test.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private void setNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        // Sets the shadowed active network; null means offline. The CONNECTIVITY_ACTION broadcast
        // then lets the SDK's receivers hear the change. The await waits until the active
        // network's presence matches the requested one.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(5, () -> network != null == (connectivity.getActiveNetworkInfo() != null));
    }
}
