/*
 * Tests GetSocialUnityBridge the way a game calls it: every bridge call runs on a new thread
 * through game, while the test thread drives the main looper, so calls that wait on the main
 * thread can finish. The callbacks Unity would pass in are the inner Unity class and lambdas that
 * append strings to heard. next takes those strings off in arrival order, so each test asserts the
 * exact sequence of callbacks. start creates a fresh app on the shared backend and initializes the
 * bridge with it. attach and detach clear the static bridge and the process-wide Unity settings
 * between tests.
 */
package im.getsocial.sdk.core.unity;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import im.getsocial.sdk.core.CurrentUser;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder;
import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;
import im.getsocial.sdk.core.UI.builder.UserListViewBuilder;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.UI.content.NotificationList;
import im.getsocial.sdk.core.UI.content.SmartInvite;
import im.getsocial.sdk.core.UiTestCase;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackInstall;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.unity.proxy.AddUserIdentityObserverProxy;
import im.getsocial.sdk.core.unity.proxy.SubmitLeaderboardScoreListener;
import im.getsocial.sdk.core.unity.proxy.UnityInvitePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The Unity bridge as a game drives it: every call from a thread of its own, as Unity's scripts
 * make them, with the proxies and listeners Unity hands in written as plain implementations.
 */
public class GetSocialUnityBridgeTest extends UiTestCase {

    /**
     * Synchronized, because callbacks arrive on the main thread and on game threads while the test
     * thread reads and removes entries. next uses it as a first-in, first-out queue.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * One object stands in for every observer and listener type the bridge expects from Unity.
     */
    private final Unity unity = new Unity();
    private GetSocialUnityBridge bridge;

    /** Unity's side of the bridge's callbacks: it writes down what it hears. */
    private class Unity implements GetSocial.OperationObserver, OnRawDataListener, CurrentUser.UpdateUserInfoObserver,
            AddUserIdentityObserverProxy, SubmitLeaderboardScoreListener {
        /**
         * Serves both GetSocial.OperationObserver and OnRawDataListener, which share this
         * signature, so operations and raw reads report with the same "success " prefix. Empty
         * data, as init gives, yields just "success ".
         */
        public void onSuccess(String data) {
            heard.add("success " + data);
        }

        public void onFailure(String error) {
            heard.add("failure " + error);
        }

        /**
         * Score submissions report the rank here as an int.
         */
        public void onSuccess(int rank) {
            heard.add("rank " + rank);
        }

        public void onFailure(Exception e) {
            heard.add("failure " + e.getMessage());
        }

        /**
         * Completion and errors of user changes, such as adding or removing identities, reset and
         * profile updates.
         */
        public void onComplete() {
            heard.add("complete");
        }

        public void onError(Exception e) {
            heard.add("error " + e.getMessage());
        }

        /** Answers "use the remote user" later, from the game's thread. */
        public void onConflict(String current, String remote, UserIdentityResolverProxy resolver) {
            // Both guids are read from the serialized users the bridge hands over.
            heard.add("conflict " + guid(current) + " " + guid(remote));
            // The resolution comes from another thread. After choice 2 the tests find the remote
            // user signed in.
            new Thread(() -> resolver.resolve(2)).start();
        }
    }

    /** Each test is a new launch of the game, whose Activity the engine exposes. */
    @Before
    public void attach() throws Exception {
        // The bridge keeps a static instance. Clearing it makes initBridge build a new bridge over
        // this test's SDK.
        Field instance = GetSocialUnityBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.currentActivity = activity;
    }

    /** The Unity setup and the language are process-wide: the next test starts as a native app. */
    @After
    public void detach() {
        Analytics.sdk = Analytics.Sdk.Native;
        // The bridge's setup turns input text suggestions off, as the version test asserts; this
        // line turns them back on.
        GetSocial.getConfiguration().setInputTextSuggestionsEnabled(true);
        Localisation.setUserLanguageCode(null);
    }

    /** Calls the bridge from a thread of its own, running the main looper until the call returns. */
    private <T> T game(Callable<T> call) throws Exception {
        // The FutureTask keeps the call's result or exception until get.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // await idles the main looper while the game thread runs, so a bridge call that posts work
        // to the main thread and waits for it can return.
        await(15, task::isDone);
        // get rethrows any exception from the call, wrapped in ExecutionException, which fails the
        // test.
        return task.get();
    }

    private void game(Runnable call) throws Exception {
        // Executors.callable wraps the Runnable in a Callable whose result is null.
        game(Executors.callable(call));
    }

    private String next() {
        // Waits up to 15 seconds for a callback, then removes the oldest one.
        await(15, () -> !heard.isEmpty());
        return heard.remove(0);
    }

    /** The game's start: initBridge, then init with a new app's key; returns the key. */
    private String start() throws Exception {
        // nanoTime makes the key unique, so this app's users, feed and leaderboards start empty on
        // the shared backend.
        String app = "unity-" + System.nanoTime();
        backend.addApp(app, "Unity App");
        bridge = game(() -> GetSocialUnityBridge.initBridge());
        game(() -> bridge.init(app, unity));
        // A successful init reports empty data, so the entry is "success " alone.
        assertEquals("success ", next());
        return app;
    }

    private static String guid(String serializedUser) {
        // Serialized users are JSON objects; the guid field identifies the user.
        return JsonParser.parseString(serializedUser).getAsJsonObject().get("guid").getAsString();
    }

    private static String facebook(String id) {
        // Builds the identity JSON the bridge parses: a provider id, plus info with the user id
        // and a token.
        return "{\"provider_id\":\"facebook\",\"info\":{\"user_id\":\"" + id + "\",\"token\":\"pw\"}}";
    }

    private JsonObject stored() throws Exception {
        // Looks up the signed-in user on the backend and returns its stored fields under
        // user.data.
        return backend.user(game(() -> bridge.getUserGuid())).getAsJsonObject("user").getAsJsonObject("data");
    }

    private static JsonObject json(String heard) {
        // Fails, with the heard text as the message, unless the entry is a success. 8 is the
        // length of "success ".
        assertTrue(heard, heard.startsWith("success "));
        return JsonParser.parseString(heard.substring(8)).getAsJsonObject();
    }

    private byte[] png() throws Exception {
        // The asset stream is closed by try-with-resources once it has been read.
        try (InputStream in = activity.getAssets().open("avatar-default.png")) {
            return Utilities.readStream(in);
        }
    }

    @Test
    public void initSignsInAndThePausedSessionIsTrackedAsUnitys() throws Exception {
        bridge = game(() -> GetSocialUnityBridge.initBridge());
        // Before init the bridge reports itself not initialized.
        assertFalse(game(() -> bridge.isInitialized()));
        game(() -> bridge.init(APP_ID, unity));
        assertTrue(game(() -> bridge.isInitialized()));
        assertEquals("success ", next());

        // After a pause, the app_session event carries gramble_sdk set to "Unity", the setting
        // that detach resets to Native.
        game(() -> bridge.onPause());
        await(10, () -> backend.analyticsEvents().stream().anyMatch(e -> e.get("event").getAsString().equals("app_session")
                && e.getAsJsonObject("properties").get("gramble_sdk").getAsString().equals("Unity")));
        game(() -> bridge.onResume());
    }

    @Test
    public void theUserGettersReadTheSignedInUserAndFallBackBeforeSignIn() throws Exception {
        bridge = game(() -> GetSocialUnityBridge.initBridge());
        // Before sign-in the getters fall back to an empty guid, an anonymous user and no
        // identities.
        assertEquals("", game(() -> bridge.getUserGuid()));
        assertTrue(game(() -> bridge.isUserAnonymous()));
        assertFalse(game(() -> bridge.userHasIdentityForProvider("facebook")));
        assertEquals(0, game(() -> bridge.getUserIdentities()).length);

        start();
        CurrentUser user = GetSocial.getInstance().getCurrentUser();
        assertEquals(user.getGuid(), game(() -> bridge.getUserGuid()));
        // A new anonymous user gets a generated name beginning "Player ", no avatar and no id for
        // the provider.
        assertTrue(game(() -> bridge.getUserDisplayName()).startsWith("Player "));
        assertEquals("", game(() -> bridge.getUserAvatarUrl()));
        assertTrue(game(() -> bridge.isUserAnonymous()));
        assertEquals("", game(() -> bridge.getUserIdForProvider("facebook")));
    }

    @Test
    public void anIdentityHeldByAnotherUserIsAConflictUnityResolves() throws Exception {
        start();
        String me = game(() -> bridge.getUserGuid());
        // The identity is first registered on the backend to another user, so adding it here
        // conflicts.
        String bea = backend.addUser("Bea", "facebook", "fb-bea");
        game(() -> bridge.addUserIdentity(facebook("fb-bea"), unity));
        // The conflict comes before completion and names the current guid, then the remote one.
        // After the resolution, the remote user is signed in and holds the identity.
        assertEquals("conflict " + me + " " + bea, next());
        assertEquals("complete", next());
        assertEquals(bea, game(() -> bridge.getUserGuid()));
        assertEquals("fb-bea", game(() -> bridge.getUserIdForProvider("facebook")));
    }

    @Test
    public void anAddedIdentityIsRemoved() throws Exception {
        start();
        // A unique id keeps the identity free of conflicts with users from other tests.
        String id = "fb-" + System.nanoTime();
        game(() -> bridge.addUserIdentity(facebook(id), unity));
        assertEquals("complete", next());
        assertArrayEquals(new String[]{"facebook"}, game(() -> bridge.getUserIdentities()));
        assertTrue(game(() -> bridge.userHasIdentityForProvider("facebook")));
        assertEquals(id, game(() -> bridge.getUserIdForProvider("facebook")));
        assertFalse(game(() -> bridge.isUserAnonymous()));

        // Removing the only identity makes the user anonymous again.
        game(() -> bridge.removeUserIdentity("facebook", unity));
        assertEquals("complete", next());
        assertFalse(game(() -> bridge.userHasIdentityForProvider("facebook")));
        assertTrue(game(() -> bridge.isUserAnonymous()));
    }

    @Test
    public void resetUserSignsInANewUser() throws Exception {
        start();
        String old = game(() -> bridge.getUserGuid());
        // reset signs in a different user, and the backend knows that user.
        game(() -> bridge.resetUser(unity));
        assertEquals("complete", next());
        assertNotEquals(old, game(() -> bridge.getUserGuid()));
        assertTrue(backend.hasUser(game(() -> bridge.getUserGuid())));
    }

    @Test
    public void setUserDisplayName() throws Exception {
        start();
        game(() -> bridge.setUserDisplayName("Alice", unity));
        assertEquals("complete", next());
        assertEquals("Alice", game(() -> bridge.getUserDisplayName()));
        // The new name can be read back from the bridge and is also stored on the backend.
        assertEquals("Alice", stored().get("display_name").getAsString());
    }

    @Test
    public void setUserAvatarUrl() throws Exception {
        start();
        game(() -> bridge.setUserAvatarUrl("http://example.org/a.png", unity));
        assertEquals("complete", next());
        assertEquals("http://example.org/a.png", game(() -> bridge.getUserAvatarUrl()));
        assertEquals("http://example.org/a.png", stored().get("avatar").getAsString());
    }

    @Test
    public void getLastSaveGivesTheSavedState() throws Exception {
        start();
        game(() -> bridge.getLastSave(unity));
        // With no save yet, the read reports a failure.
        assertEquals("failure No save", next());
        game(() -> bridge.save("{\"level\":3}"));
        String last = "";
        // save has no callback, so the read repeats up to 50 times. Each round consumes its answer
        // with next, so failed answers never pile up in heard.
        for (int i = 0; i < 50 && !last.startsWith("success"); i++) {
            game(() -> bridge.getLastSave(unity));
            last = next();
        }
        assertEquals("success {\"level\":3}", last);
    }

    @Test
    public void eachSerializedViewShowsAndTheWindowClosesAndIsRestored() throws Exception {
        start();
        // Each view is serialized from a builder and paired by index with the content class it
        // should open.
        String[] views = {SmartInviteViewBuilder.construct(PluginUtils.Source.Developer).setText("Join").serialize(),
                ActivitiesViewBuilder.construct("cup", new String[]{"final"}).serialize(),
                NotificationsViewBuilder.construct().serialize(), UserListViewBuilder.construct(null).serialize()};
        Class<?>[] contents = {SmartInvite.class, Activities.class, NotificationList.class, CoreEntityList.class};
        ViewBuilder.ViewBuilderActionObserver observer = (action, data) -> heard.add(action);
        for (int i = 0; i < views.length; i++) {
            String view = views[i];
            Class<?> content = contents[i];
            game(() -> bridge.showSerializedView(view, observer));
            // Each show replaces the current page; settle waits until the expected class is the
            // current content.
            settle(() -> content.isInstance(GetSocial.getController().getCurrentContentView()));
        }
        // closeView(true) followed by restoreView brings back the last page shown, the user list.
        game(() -> bridge.closeView(true));
        settle(() -> GetSocial.getController().getCurrentContentView() == null);
        game(() -> bridge.restoreView());
        settle(() -> GetSocial.getController().getCurrentContentView() instanceof CoreEntityList);
        header("Close Button").performClick();
        // Closing the restored page from the header reports didCancel, the first action heard in
        // this test.
        assertEquals("didCancel", next());
    }

    @Test
    public void postActivityWithAnImageButtonAndTags() throws Exception {
        String app = start();
        byte[] image = png();
        // The image is uploaded with the post and stored as a URL under the backend's images path.
        // The comma-separated tags become a JSON array.
        game(() -> bridge.postActivity("new level", image, "Play", "open-3", "cup,final", unity));
        assertEquals("success ", next());
        JsonObject post = backend.activities().stream().filter(a -> a.get("app").getAsString().equals(app)).findFirst().get();
        assertEquals("new level", post.get("text").getAsString());
        assertTrue(post.get("image").getAsString().startsWith(backend.getApiUrl() + "images/"));
        assertEquals("[\"cup\",\"final\"]", post.get("tags").toString());
    }

    @Test
    public void theActionGateIsAnsweredFromTheGamesThread() throws Exception {
        start();
        // The listener answers from another thread and declines only the open-activities action.
        game(() -> bridge.setOnActionPerformListener((action, finalizer) -> {
            heard.add("action " + action);
            new Thread(() -> finalizer.finalize(action != GetSocial.GetSocialAction.ActionOpenActivities.getIntValue())).start();
        }));
        game(() -> bridge.showSerializedView(ActivitiesViewBuilder.construct().serialize(), null));
        // The feed request is heard as action 0. Because it is declined, nothing opens within 300
        // ms.
        assertEquals("action 0", next());
        idle(300);
        assertNull(GetSocial.getController().getCurrentContentView());
        game(() -> bridge.showSerializedView(NotificationsViewBuilder.construct().serialize(), null));
        // The notifications request, heard as action 1, is allowed and opens.
        assertEquals("action 1", next());
        settle(() -> GetSocial.getController().getCurrentContentView() instanceof NotificationList);
    }

    @Test
    public void theUiListenersHearTheFeedAndTheFollowingList() throws Exception {
        start();
        game(() -> bridge.setOnLayerStateChangeListener(new GetSocial.OnLayerStateChangeListener() {
            public void onOpen() {
                heard.add("open");
            }

            public void onClose() {
                heard.add("close");
            }
        }));
        // The content listener rewrites posted text by appending "!", so the feed shows "level
        // up!".
        game(() -> bridge.setOnUserGeneratedContentListener((type, text) -> text + "!"));
        game(() -> bridge.setOnActivityActionClickListener(action -> heard.add("action " + action)));
        game(() -> bridge.setOnUserAvatarClickHandler((user, source) -> heard.add("avatar " + guid(user))));
        game(() -> bridge.setOnAppAvatarClickHandler(() -> heard.add("app avatar")));
        game(() -> bridge.setOnInviteButtonClickListener(() -> heard.add("invite")));
        // A null image and null tags are accepted.
        game(() -> bridge.postActivity("level up", null, "Play now", "open-3", null, unity));
        assertEquals("success ", next());

        game(() -> bridge.showSerializedView(ActivitiesViewBuilder.construct().serialize(), null));
        settle(() -> shown("level up!"));
        // Clicks follow in order. The post's button reports its action. The own avatar, found by
        // display name, reports this user's guid.
        text("Play now").performClick();
        described(game(() -> bridge.getUserDisplayName())).performClick();
        // No app posts in this feed: the app avatar's click as the feed makes it.
        GetSocial.getInstance().onAppAvatarClickIntent();
        game(() -> bridge.showSerializedView(UserListViewBuilder.construct(null).serialize(), null));
        // The invite button appears in the user list shown next.
        settle(() -> shown("Invite friends"));
        text("Invite friends").performClick();
        String me = game(() -> bridge.getUserGuid());
        // The layer opens once and stays open for the second view, so "open" appears once and
        // "close" never.
        assertEquals(List.of("open", "action open-3", "avatar " + me, "app avatar", "invite"), heard);
    }

    @Test
    public void theUnreadCountComesAtSignInToTheListener() throws Exception {
        String app = start();
        String me = game(() -> bridge.getUserGuid());
        // Waits until the monitor has read zero unread notifications for the fresh user.
        await(10, () -> UnreadNotificationsCountMonitor.getInstance().getNumber() == 0);
        // A new follower produces one unread notification for this user.
        backend.follow(backend.addUser("Bea", "facebook", "fb-" + System.nanoTime()), me);

        // The game's next start: the stored user signs in again.
        resetSdk();
        attach();
        GetSocial.getInstance(activity);
        bridge = game(() -> GetSocialUnityBridge.initBridge());
        // The listener is set before init, so the count read at sign-in reaches it right after
        // init's success.
        game(() -> bridge.setOnUnreadNotificationsCountChangeListener(count -> heard.add("unread " + count)));
        game(() -> bridge.init(app, unity));
        assertEquals("success ", next());
        assertEquals("unread 1", next());
        assertEquals(1, (int) game(() -> bridge.getNumberOfUnreadNotifications()));
    }

    @Test
    public void aUnityInvitePluginSendsAnInviteWhoseLinkBringsTheReferralData() throws Exception {
        start();
        AtomicReference<String> link = new AtomicReference<>();
        // The plugin records what the bridge hands it and keeps the referral link. It then
        // completes from another thread with an invite id and two recipients.
        UnityInvitePlugin plugin = new UnityInvitePlugin() {
            public void inviteFriends(Context context, String subject, String text, String referralDataUrl, String imageBase64,
                                      InvitePlugin.InviteFriendsObserver observer) {
                heard.add(subject + " | " + text + " | " + !imageBase64.isEmpty());
                link.set(referralDataUrl);
                new Thread(() -> observer.onComplete("request-7", List.of("ann", "bob"))).start();
            }

            public boolean isAvailableForDevice(Context context) {
                return true;
            }
        };
        game(() -> bridge.registerInvitePlugin("unitychat", plugin));
        // The registered provider is the only one listed.
        assertArrayEquals(new String[]{"unitychat"}, game(() -> bridge.getSupportedInviteProviders()));
        game(() -> bridge.setOnInviteFriendsListener(new GetSocial.InviteFriendsListener() {
            public void onInviteFriendsIntent() {
                heard.add("intent");
            }

            public void onInvitedFriends(int numberOfInvitedFriends) {
                heard.add("invited " + numberOfInvitedFriends);
            }
        }));
        byte[] image = png();
        game(() -> bridge.inviteFriendsUsingProvider("unitychat", "Play", "Join [APP_NAME]", image, "{\"level\":\"7\"}"));
        assertEquals("intent", next());
        // [APP_NAME] in the text is replaced by the app's name, and the image arrives as non-empty
        // base64.
        assertEquals("Play | Join Unity App | true", next());
        // The two recipients reported by the plugin arrive as the count 2.
        assertEquals("invited 2", next());
        // The backend records the invite under the id the plugin reported.
        await(10, () -> backend.invitesSent().stream().anyMatch(i -> i.get("invite_id").getAsString().equals("request-7")));

        // The invited friend's game installs from the link; Unity gets the referral data as JSON.
        game(() -> bridge.setOnReferralDataReceivedListener(heard::add));
        TrackInstall install = new TrackInstall();
        // The referrer carries the plugin's link in utm_content.
        install.referrer = "utm_source=getsocial&utm_content=" + link.get();
        OperationHandler.getInstance().execute(install);
        // The listener receives a JSON array whose first object holds the custom data and the
        // provider.
        JsonObject data = JsonParser.parseString(next()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("7", data.get("level").getAsString());
        assertEquals("unitychat", data.get("$provider").getAsString());
    }

    @Test
    public void languageIsReadAndSet() throws Exception {
        bridge = game(() -> GetSocialUnityBridge.initBridge());
        // Until it is set, the language is the device's language code.
        assertEquals(Localisation.getDeviceLanguageCode(), game(() -> bridge.getLanguage()));
        game(() -> bridge.setLanguage("de"));
        assertEquals("de", game(() -> bridge.getLanguage()));
    }

    @Test
    public void aSubmittedScoreGetsItsRankAndShowsInTheRawReads() throws Exception {
        String app = start();
        backend.addLeaderboard(app, "best", "Best score", "DESC").addLeaderboard(app, "lap", "Fastest lap", "ASC");
        game(() -> bridge.submitLeaderboardScore("best", 30, unity));
        assertEquals("rank 1", next());

        game(() -> bridge.getLeaderboard("best", unity));
        JsonObject best = json(next());
        assertEquals("games/" + app + "/leaderboards/best", best.get("uri").getAsString());
        assertEquals(30, best.getAsJsonObject("data").getAsJsonObject("myScore").getAsJsonObject("data").get("value").getAsInt());
        game(() -> bridge.getLeaderboards(List.of("lap", "lap"), unity));
        assertEquals(1, json(next()).getAsJsonArray("data").size());
        game(() -> bridge.getLeaderboards(0, 10, unity));
        assertEquals(2, json(next()).getAsJsonArray("data").size());
        game(() -> bridge.getLeaderboardScores("best", 0, 10, 1, unity));
        assertEquals(1, json(next()).getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("data").get("rank").getAsInt());
    }

    @Test
    public void versionEnvironmentApiVersionAndTheConfigurationUnitySetUp() throws Exception {
        bridge = game(() -> GetSocialUnityBridge.initBridge());
        assertEquals("5.0.0", game(() -> bridge.getVersion()));
        assertEquals("testing", game(() -> bridge.getEnvironment()));
        assertEquals("27", game(() -> bridge.getApiVersion()));
        // The bridge returns the SDK's configuration object itself, on which initBridge has turned
        // input suggestions off.
        assertSame(GetSocial.getConfiguration(), game(() -> bridge.getConfiguration()));
        assertFalse(GetSocial.getConfiguration().getInputTextSuggestionsEnabled());
    }
}
