/*
 * Runs the SDK's other operations against the backend replacement. Each test sets an operation's
 * public fields and sends it. send blocks and returns success, and the result is read from the
 * operation's fields. Calls made with OperationHandler.sendOperation do not wait, so those tests
 * poll backend state with await. setLevel and readLevel write and read back the user property
 * "level". The cache test reaches Cache's private queue and Action class by reflection to control
 * the order in which its worker meets reads and writes.
 */
package im.getsocial.sdk.core;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ForgotPassword;
import im.getsocial.sdk.core.operations.GetActivity;
import im.getsocial.sdk.core.operations.GetExternalIds;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.operations.GetNotificationsCount;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.operations.GetUsers;
import im.getsocial.sdk.core.operations.ManageGameCache;
import im.getsocial.sdk.core.operations.ManageUserCache;
import im.getsocial.sdk.core.operations.Moderate;
import im.getsocial.sdk.core.operations.PushNotifications;
import im.getsocial.sdk.core.operations.SetUserProperties;
import im.getsocial.sdk.core.operations.TrackInvitesReceived;
import im.getsocial.sdk.core.operations.UserPushNotificationsCreate;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.strings.zhHant;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The other public operations, each sent as an app sends it, against the backend replacement.
 */
public class OperationsTest extends SdkTestCase {

    private String myGuid() {
        return GetSocial.getInstance().getCurrentUser().getGuid();
    }

    @Test
    public void usersAreReadOneByOneAndInABatch() {
        signIn();
        String ann = backend.addUser("Ann", "facebook", "fb-ann");
        GetUser getUser = new GetUser();
        getUser.guid = ann;
        assertTrue(send(getUser));
        assertEquals("Ann", getUser.user.getDisplayName());
        assertEquals("fb-ann", getUser.user.getUserIdForProvider("facebook"));

        GetUsers getUsers = new GetUsers();
        // One batch read covers Ann and the current user, and the guids read back must equal the
        // set that was asked for.
        getUsers.guids = new HashSet<>(Arrays.asList(ann, myGuid()));
        assertTrue(send(getUsers));
        HashSet<String> read = new HashSet<>();
        for (int i = 0; i < getUsers.users.size(); i++) {
            read.add(getUsers.users.get(i).getGuid());
        }
        assertEquals(getUsers.guids, read);

        GetUser unknown = new GetUser();
        unknown.guid = "no-such-user";
        // An unknown guid makes the operation fail instead of returning an empty user.
        assertFalse(send(unknown));
    }

    private static void setLevel(int level) {
        SetUserProperties setUserProperties = new SetUserProperties();
        setUserProperties.properties = new JsonObject();
        setUserProperties.properties.addProperty("level", level);
        assertTrue(send(setUserProperties));
    }

    private int readLevel() {
        GetUser getUser = new GetUser();
        getUser.guid = myGuid();
        assertTrue(send(getUser));
        // Throws NullPointerException if the user has no "level" property.
        return getUser.user.getProperties().get("level").getAsInt();
    }

    @Test
    public void userPropertiesSetAreReadBack() {
        signIn();
        setLevel(3);
        assertEquals(3, readLevel());
    }

    @Test
    public void aPostedActivityIsRead() {
        signIn();
        String guid = backend.addActivity(APP_ID, myGuid(), "Hello feed");
        GetActivity getActivity = new GetActivity();
        getActivity.guid = guid;
        assertTrue(send(getActivity));
        assertEquals("Hello feed", getActivity.activity.getText());
        assertEquals(myGuid(), getActivity.activity.getOwner().getGuid());
    }

    @Test
    public void anIdentityMapsBothWays() {
        signIn();
        String ann = backend.addUser("Ann", "facebook", "fb-ann");
        GetExternalIds getExternalIds = new GetExternalIds();
        getExternalIds.getSocialUserId = ann;
        assertTrue(send(getExternalIds));
        assertEquals(Collections.singletonMap("facebook", "fb-ann"), getExternalIds.externalIds);

        GetGuid getGuid = new GetGuid();
        getGuid.provider = "facebook";
        getGuid.id = "fb-ann";
        assertTrue(send(getGuid));
        assertEquals(ann, getGuid.guid);

        GetGuid unknown = new GetGuid();
        unknown.provider = "facebook";
        unknown.id = "fb-nobody";
        assertFalse(send(unknown));
    }

    @Test
    public void forgotPasswordIsRecordedForTheEmail() {
        signIn();
        ForgotPassword forgotPassword = new ForgotPassword();
        forgotPassword.email = "ann@example.com";
        assertTrue(send(forgotPassword));
        assertTrue(backend.passwordResets().contains("ann@example.com"));
    }

    @Test
    public void moderatePassesChatTextThroughTheContentListener() {
        // Content containing "spam" is rejected with null, and other text has "darn" masked. The
        // content type is ignored.
        GetSocial.getInstance().setOnUserGeneratedContentListener((contentType, content) ->
                content.contains("spam") ? null : content.replace("darn", "****"));
        Moderate moderate = new Moderate();
        moderate.contentType = 5;
        moderate.text = "darn it";
        assertTrue(send(moderate));
        // The approved, masked text is left in approvedContent.
        assertEquals("**** it", moderate.approvedContent);

        Moderate rejected = new Moderate();
        rejected.contentType = 3;
        rejected.text = "buy spam";
        // A null return from the content listener makes the operation fail.
        assertFalse(send(rejected));
    }

    @Test
    public void pushesAndPushRegistrationReachTheBackend() {
        signIn();
        String ann = backend.addUser("Ann", "facebook", "fb-ann");
        PushNotifications push = new PushNotifications();
        push.users = Collections.singletonList(ann);
        push.message = "Your turn";
        push.dialogId = "d1";
        assertTrue(send(push));
        // The push just sent is the last one the backend recorded.
        JsonObject sent = backend.pushes().get(backend.pushes().size() - 1);
        assertEquals("Your turn", sent.get("message").getAsString());
        assertEquals(ann, sent.getAsJsonArray("guid_users").get(0).getAsString());

        UserPushNotificationsCreate create = new UserPushNotificationsCreate();
        create.token = "device-token";
        OperationHandler.getInstance().sendOperation(create);
        await(10, () -> backend.pushRegistration(myGuid()) != null);
        assertEquals("device-token", backend.pushRegistration(myGuid()).get("token").getAsString());
        // The registration carries the SDK's current language.
        assertEquals(GetSocial.getInstance().getLanguage(), backend.pushRegistration(myGuid()).get("language").getAsString());
    }

    @Test
    public void setLanguageChangesTheStringsAndThePushRegistration() {
        signIn();
        try {
            // Switching the language swaps the localised strings and re-registers for pushes with
            // the new language.
            GetSocial.getInstance().setLanguage("zh-Hant");
            assertEquals("zh-Hant", GetSocial.getInstance().getLanguage());
            assertTrue(Localisation.getLanguageStrings() instanceof zhHant);
            await(10, () -> backend.pushRegistration(myGuid()) != null);
            assertEquals("zh-Hant", backend.pushRegistration(myGuid()).get("language").getAsString());
        } finally {
            // Resetting the language to null in finally keeps the other tests from running with
            // these strings.
            GetSocial.getInstance().setLanguage(null);
        }
        assertFalse(Localisation.getLanguageStrings() instanceof zhHant);
    }

    @Test
    public void receivedInvitesAreRecorded() {
        signIn();
        TrackInvitesReceived received = new TrackInvitesReceived();
        received.provider = "email";
        received.inviteIds = new JsonArray();
        received.inviteIds.add("invite-7");
        OperationHandler.getInstance().sendOperation(received);
        await(10, () -> backend.invitesReceived().stream().anyMatch(i -> i.get("invite_id").getAsString().equals("invite-7")
                && i.get("provider").getAsString().equals("email") && i.get("user").getAsString().equals(myGuid())));
    }

    @Test
    public void cachesAreRefreshed() {
        signIn();
        // Loads the game cache before the user cache is refreshed.
        assertTrue(send(new ManageGameCache()));
        setLevel(3);
        // This refresh reads the user while the level is still 3.
        assertTrue(send(new ManageUserCache()));
        setLevel(4);
        // GetUser prefers the cache, which holds the user as the last refresh read it.
        assertEquals(3, readLevel());
        // A second refresh picks up level 4.
        assertTrue(send(new ManageUserCache()));
        assertEquals(4, readLevel());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theCacheKeepsEachRequestBodyOfOneUrl() throws Exception {
        Cache cache = Cache.getInstance();
        String url = GetSocial.API + "leaderboards";
        byte[] one = "{\"n\":1}".getBytes(), two = "{\"n\":2}".getBytes();
        // Gets Cache's private "actions" list by reflection.
        Field field = Cache.class.getDeclaredField("actions");
        field.setAccessible(true);
        List<Object> queue = (List<Object>) field.get(cache);
        // The queue is held so that the worker meets the actions together, as when two reads of
        // one URL with other request bodies finish at once.
        synchronized (queue) {
            cache.cache(url, "{\"page\":1}", one);
            cache.cache(url, "{\"page\":2}", two);
        }
        // Both bodies for the same URL are kept: the second write does not replace the first.
        assertTrue(cache.has(url, "{\"page\":1}"));
        assertArrayEquals(two, cache.retrieve(url, "{\"page\":2}"));

        // A read of page 2 queued behind the writes of both pages.
        Constructor<?> action = Class.forName(Cache.class.getName() + "$Action")
                .getDeclaredConstructor(Cache.class, int.class, String.class, String.class, byte[].class);
        action.setAccessible(true);
        synchronized (queue) {
            cache.cache(url, "{\"page\":3}", one);
            cache.cache(url, "{\"page\":4}", two);
            // A retrieve action with null data is queued behind the writes for pages 3 and 4,
            // inside the same held monitor.
            queue.add(action.newInstance(cache, 4 /* RETRIEVE */, url, "{\"page\":4}", null));
        }
        // The read of page 3 must still succeed after the worker has gone through both writes and
        // the queued retrieve.
        assertArrayEquals(one, cache.retrieve(url, "{\"page\":3}"));

        // An element of a data array without a uri is not stored on its own, and the cache goes on.
        cache.cache(url, "{\"page\":5}", "{\"data\":[\"x\",{\"n\":1}]}".getBytes());
        // has runs on a separate thread with a 10-second limit, so a stalled cache fails the test
        // instead of hanging it.
        FutureTask<Boolean> has = new FutureTask<>(() -> cache.has(url, "{\"page\":5}"));
        new Thread(has).start();
        assertTrue(has.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void anImageServedOverHttpIsDownloaded() {
        signIn();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×3 bitmap encoded as PNG, so the decoded size can be checked against it.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        GetImage getImage = new GetImage(backend.storeImage(png.toByteArray(), "image/png"));
        assertTrue(send(getImage));
        assertEquals(4, getImage.bitmap.getWidth());
        assertEquals(3, getImage.bitmap.getHeight());

        GetImage missing = new GetImage(backend.getApiUrl() + "images/none");
        // A URL with no image fails the operation and leaves bitmap null.
        assertFalse(send(missing));
        assertNull(missing.bitmap);
    }

    @Test
    public void aSessionErrorSignsInAgainAndTheCallIsRetried() {
        signIn();
        // The sign-in's own read of the unread count goes first, so the expired session meets this
        // call alone: a reconnect fails calls still on the way.
        assertTrue(send(new GetNotificationsCount()));
        // Every session becomes invalid, so the next call meets the session error.
        backend.expireSessions();
        GetUser getUser = new GetUser();
        getUser.guid = backend.addUser("Ann", "facebook", "fb-ann");
        // The call succeeds because the SDK signs in again and retries it.
        assertTrue(send(getUser));
        assertEquals("Ann", getUser.user.getDisplayName());
    }
}
