/*
 * Tests CurrentUser against the test backend: display name and avatar updates, adding and removing
 * identities, both ways of resolving an identity conflict, reset, and avatar upload both online
 * and while offline. Asynchronous callbacks write into the shared outcome field, and awaitOutcome
 * blocks on it and then clears it, so each call that reports through outcome needs exactly one
 * awaitOutcome before the next such call. stored() reads the backend record by the current guid,
 * so it follows the user after a switch.
 */
package im.getsocial.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.UploadAvatar;
import im.getsocial.sdk.core.util.Internet;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CurrentUserTest extends SdkTestCase {

    /** Outcome of a callback: "" on completion, else the error or the conflict seen. */
    private final AtomicReference<String> outcome = new AtomicReference<>();

    private CurrentUser user() {
        return GetSocial.getInstance().getCurrentUser();
    }

    private JsonObject stored(String field) {
        // Returns the data object of the given field from the backend record for the current guid.
        return backend.user(user().getGuid()).getAsJsonObject(field).getAsJsonObject("data");
    }

    private CurrentUser.UpdateUserInfoObserver updateCallback() {
        return new CurrentUser.UpdateUserInfoObserver() {
            @Override
            public void onComplete() {
                outcome.set("");
            }

            @Override
            public void onError(Exception e) {
                outcome.set("error: " + e);
            }
        };
    }

    private String awaitOutcome() {
        await(15, () -> outcome.get() != null);
        // getAndSet(null) clears the field so the next wait needs a fresh callback.
        return outcome.getAndSet(null);
    }

    /** Adds facebook:<id>; a conflict is resolved with the given strategy. */
    private String addFacebook(String id, final AddUserIdentityObserver.GetSocialUserIdentityResolutionStrategy strategy) {
        // Filled only on conflict, so onComplete reports "" when there was none, and otherwise
        // "conflict <current guid> <remote guid>".
        final StringBuilder conflict = new StringBuilder();
        user().addUserIdentity(UserIdentity.create(UserIdentity.PROVIDER_FACEBOOK, id, "pw"), new AddUserIdentityObserver() {
            @Override
            public void onComplete() {
                outcome.set(conflict.toString());
            }

            @Override
            public void onError(Exception e) {
                outcome.set("error: " + e);
            }

            @Override
            public void onConflict(User current, User remote, UserIdentityResolver resolver) {
                conflict.append("conflict ").append(current.getGuid()).append(" ").append(remote.getGuid());
                // Resolves with the test's strategy; the tests then expect onComplete to carry the
                // conflict text.
                resolver.resolve(strategy);
            }
        });
        return awaitOutcome();
    }

    @Test
    public void anonymousUserSetsDisplayNameAndAvatar() {
        signIn();
        // A new anonymous user gets a generated "Player" name, an empty avatar URL and no
        // identities.
        assertTrue(user().getDisplayName().startsWith("Player "));
        assertEquals("", user().getAvatarUrl());
        assertTrue(user().isAnonymous());
        assertTrue(user().getIdentities().isEmpty());

        user().setDisplayName("Alice", updateCallback());
        assertEquals("", awaitOutcome());
        assertEquals("Alice", user().getDisplayName());
        assertEquals("Alice", stored("user").get("display_name").getAsString());

        user().setAvatarUrl("http://example.org/a.png", updateCallback());
        assertEquals("", awaitOutcome());
        assertEquals("http://example.org/a.png", user().getAvatarUrl());
        assertEquals("http://example.org/a.png", stored("user").get("avatar").getAsString());
        // Setting the avatar leaves the stored display name as it was.
        assertEquals("Alice", stored("user").get("display_name").getAsString());
    }

    @Test
    public void addAndRemoveIdentity() {
        signIn();
        // Adding the first identity makes the user non-anonymous, and the backend stores it under
        // authProviders.
        assertEquals("", addFacebook("fb-1", null));
        assertFalse(user().isAnonymous());
        assertEquals(Collections.singletonList("facebook"), user().getIdentities());
        assertTrue(user().hasIdentityForProvider("facebook"));
        assertEquals("fb-1", user().getUserIdForProvider("facebook"));
        assertEquals("fb-1", stored("authProviders").get("facebook").getAsString());

        final AtomicReference<Boolean> heldInCallback = new AtomicReference<>();
        // The provider is written "Facebook" here while the checks use "facebook", so the removal
        // has to match regardless of case.
        user().removeUserIdentity("Facebook", new CurrentUser.UpdateUserInfoObserver() {
            @Override
            public void onComplete() {
                // The identity is read inside the callback, which checks that the local user is
                // updated before onComplete runs.
                heldInCallback.set(user().hasIdentityForProvider("facebook"));
            }

            @Override
            public void onError(Exception e) {
                outcome.set("error: " + e);
            }
        });
        // Stops on either callback; an error leaves heldInCallback null, which fails the next
        // assertion.
        await(15, () -> heldInCallback.get() != null || outcome.get() != null);
        assertEquals(false, heldInCallback.get());
        assertTrue(user().isAnonymous());
        assertFalse(stored("authProviders").has("facebook"));
    }

    /** Signs in a user holding facebook:<id>, then resets to a new anonymous one; returns the first guid. */
    private String identityHeldByAnotherUser(String id) {
        signIn();
        // Adding the same facebook id later to a new anonymous user is what causes the conflict.
        assertEquals("", addFacebook(id, null));
        String holder = user().getGuid();
        // reset swaps in a new anonymous user, so the id is now held by a different guid.
        user().reset(updateCallback());
        assertEquals("", awaitOutcome());
        assertNotEquals(holder, user().getGuid());
        assertTrue(user().isAnonymous());
        return holder;
    }

    @Test
    public void conflictUseRemoteSwitchesToTheHolder() {
        String holder = identityHeldByAnotherUser("fb-remote");
        String anonymous = user().getGuid();
        // onConflict receives the current anonymous user first and the holder second.
        assertEquals("conflict " + anonymous + " " + holder,
                addFacebook("fb-remote", AddUserIdentityObserver.GetSocialUserIdentityResolutionStrategy.USE_REMOTE));
        assertEquals(holder, user().getGuid());
        assertEquals("fb-remote", user().getUserIdForProvider("facebook"));
        // Switching to the holder keeps the WAMP connection open.
        assertTrue(GSWAMPClient.getInstance().isConnected());

        // The backend took the new secret: the session is the holder's.
        user().setDisplayName("Holder", updateCallback());
        assertEquals("", awaitOutcome());
        // Reads by the holder's guid directly, which confirms the update went to the holder's
        // record.
        assertEquals("Holder", backend.user(holder).getAsJsonObject("user").getAsJsonObject("data").get("display_name").getAsString());
    }

    @Test
    public void conflictUseCurrentKeepsTheCurrentUser() {
        String holder = identityHeldByAnotherUser("fb-keep");
        String anonymous = user().getGuid();
        assertEquals("conflict " + anonymous + " " + holder,
                addFacebook("fb-keep", AddUserIdentityObserver.GetSocialUserIdentityResolutionStrategy.USE_CURRENT));
        // USE_CURRENT keeps the anonymous user in place, without the identity.
        assertEquals(anonymous, user().getGuid());
        assertTrue(user().isAnonymous());
    }

    @Test
    public void userInfoProviderIsRefused() {
        signIn();
        user().addUserIdentity(UserIdentity.create(UserIdentity.PROVIDER_AUTH_INFO, "token"), new AddUserIdentityObserver() {
            @Override
            public void onComplete() {
                outcome.set("");
            }

            @Override
            public void onError(Exception e) {
                outcome.set(e.getMessage());
            }
        });
        // The error message names the refused provider.
        assertEquals("Provider user_info not allowed", awaitOutcome());
    }

    @Test
    public void resetWithoutCallbackReplacesTheUser() {
        signIn();
        String old = user().getGuid();
        // A null callback is accepted; the change is seen by polling the guid.
        user().reset(null);
        await(15, () -> !user().getGuid().equals(old));
        assertTrue(user().isAnonymous());
        // The new guid also exists on the backend.
        assertTrue(backend.hasUser(user().getGuid()));
    }

    private UploadAvatar upload() {
        UploadAvatar upload = new UploadAvatar();
        // An 8x8 bitmap keeps the upload small.
        upload.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        upload.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // On success, the operation's url field carries the uploaded address into outcome.
                outcome.set(((UploadAvatar) operation).url);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                outcome.set("failed");
            }
        });
        OperationHandler.getInstance().sendOperation(upload);
        return upload;
    }

    @Test
    public void uploadedAvatarIsServedAtTheUrlItReturns() throws Exception {
        signIn();
        upload();
        String url = awaitOutcome();
        // The returned URL is also stored as the user's avatar, and fetching it returns bytes.
        assertEquals(url, stored("user").get("avatar").getAsString());
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline here means no active network at all (null) rather than a disconnected Wi-Fi
        // network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void avatarUploadedOfflineIsSentWhenTheConnectionReturns() {
        // Connectivity is only followed with ACCESS_NETWORK_STATE granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Internet.init is called after the grant, so it starts with the permission already in
        // place.
        Internet.init(activity);
        signIn();
        setOnline(false);
        upload();
        // The upload is held in the OperationQueue preferences instead of being sent, so the
        // stored avatar stays empty.
        await(5, () -> activity.getSharedPreferences("OperationQueue", Context.MODE_PRIVATE).contains("queue"));
        assertEquals("", stored("user").get("avatar").getAsString());

        setOnline(true);
        // Once back online, the queued upload runs and the stored avatar gets a URL.
        await(15, () -> !stored("user").get("avatar").getAsString().isEmpty());
        // The test expects no observer callback for the upload that was queued and replayed.
        assertEquals(null, outcome.get());
    }
}
