/*
 * Exercises invites against the backend replacement, with a fake device set up through
 * Robolectric's shadow package manager. signInToAppWithProviders registers an app with email, SMS
 * and messenger providers and installs an invite listener that logs into heard. The handle,
 * installMessenger and telephony-feature steps decide which providers the device can use, so
 * getSupportedInviteProviders and the smart invite screen change with them. started() waits for
 * the Activity an invite launched so its Intent can be inspected. row and find search the SDK's
 * current content view by content description.
 */
package im.getsocial.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackInstall;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.util.AppLinkData;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Invites through the email, SMS, server-configured and app plugins, the smart invite screen, deferred app links and
 * the referral data reaching the invited user's app.
 */
public class InvitesTest extends UiTestCase {

    /**
     * The server-side messenger provider names this package, and installMessenger installs it. The
     * two must agree for the messenger to be listed and for its intent to carry this package.
     */
    private static final String MESSENGER = "com.example.messenger";

    /**
     * Events from the listener set in signInToAppWithProviders, in arrival order. An invite start
     * adds "intent", and a completed invite adds its friend count as text.
     */
    private final List<String> heard = new ArrayList<>();

    /** Signs in to a new app whose game data lists email (with an invite image), SMS and a messenger app. */
    private void signInToAppWithProviders() throws Exception {
        // The nanoTime suffix gives each call an app id distinct from other apps registered on the
        // same backend.
        String app = "invites-" + System.nanoTime();
        JsonObject email = provider("email", "Email", 1);
        // The image is read from the test assets and stored on the backend. Its URL becomes the
        // email provider's invite image, which the email test expects back as EXTRA_STREAM.
        try (InputStream in = activity.getAssets().open("avatar-default.png")) {
            email.addProperty("invite_image_url", backend.storeImage(Utilities.readStream(in), "image/png"));
        }
        JsonObject messenger = provider("messenger", "Messenger", 3);
        JsonObject properties = new JsonObject();
        properties.addProperty("packageName", MESSENGER);
        // The placeholder in this URI template is filled with the invite text. The messenger test
        // reads that text back from the "text" query parameter, with the invite URL already
        // substituted.
        properties.addProperty("data", "messenger://share?text=[APP_INVITE_TEXT]");
        messenger.add("properties", properties);
        // The display orders 1, 2 and 3 give the listing order "[email, sms, messenger]" that
        // theProvidersListedAreThoseTheDeviceCanUse expects.
        backend.addApp(app, "Invite App").addInviteProvider(app, email).addInviteProvider(app, provider("sms", "SMS", 2))
                .addInviteProvider(app, messenger);
        GetSocial.getInstance().onResume(activity);
        // A non-null result from init fails the test.
        assertNull(init(app));
        GetSocial.getInstance().setInviteFriendsListener(new GetSocial.InviteFriendsListener() {
            @Override
            public void onInviteFriendsIntent() {
                heard.add("intent");
            }

            @Override
            public void onInvitedFriends(int numberOfInvitedFriends) {
                heard.add(String.valueOf(numberOfInvitedFriends));
            }
        });
    }

    private static JsonObject provider(String id, String name, int order) {
        JsonObject provider = new JsonObject();
        provider.addProperty("id", id);
        provider.addProperty("name", name);
        provider.addProperty("description", "Invite by " + name);
        provider.addProperty("image_url", "");
        provider.addProperty("display_order", order);
        return provider;
    }

    /** Makes an app handle ACTION_SENDTO for the scheme ("mailto", "smsto"). */
    private void handle(String scheme) throws Exception {
        ComponentName sender = new ComponentName("com.example." + scheme, "Send");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(sender);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(sender, filter);
    }

    /**
     * The messenger counts as installed only with both the package entry and an Activity that
     * answers ACTION_VIEW for the messenger scheme.
     */
    private void installMessenger() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = MESSENGER;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName(MESSENGER, "Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("messenger");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /** The next Activity an invite started. */
    private Intent started() {
        // A one-element array lets the lambda store what it polled. getNextStartedActivity removes
        // the Intent from the queue it reads, so each started Activity is seen once.
        final Intent[] intent = new Intent[1];
        await(10, () -> (intent[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    private static Map<String, String> referralData(String key, String value) {
        Map<String, String> data = new HashMap<>();
        data.put(key, value);
        return data;
    }

    /** An app's own plugin, untitled and always available, that answers with two invited friends. */
    private static InvitePlugin appPlugin(final List<String> texts) {
        // observer.onComplete is called synchronously with the id "request-1" and two friend ids.
        // That is where the count 2 in heard and the backend's invite_user_provider_ids come from.
        return new InvitePlugin() {
            @Override
            public boolean isAvailableForDevice(Context context) {
                return true;
            }

            @Override
            public void inviteFriends(Context context, String subject, String text, String referralDataUrl, Bitmap image, InviteFriendsObserver observer) {
                texts.add(text);
                observer.onComplete("request-1", Arrays.asList("ann", "bob"));
            }
        };
    }

    @Test
    public void withoutServerProvidersEmailAndSmsAreNotOfferedAndUntitledAppPluginsAre() throws Exception {
        String app = "no-providers-" + System.nanoTime();
        backend.addApp(app, "Plain App");
        GetSocial.getInstance().onResume(activity);
        assertNull(init(app));
        handle("mailto");
        handle("smsto");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Mail and SMS handlers and telephony are all present, yet the list stays empty because
        // this app has no server-configured providers.
        assertEquals("[]", Arrays.toString(GetSocial.getInstance().getSupportedInviteProviders()));
        GetSocial.getInstance().registerPlugin("chat", appPlugin(new ArrayList<String>()));
        GetSocial.getInstance().registerPlugin("post", appPlugin(new ArrayList<String>()));
        // Two plugins registered with no title are both counted.
        assertEquals(2, GetSocial.getInstance().getSupportedInviteProviders().length);
    }

    @Test
    public void aDeferredAppLinkGivesItsBundleTokenAndNoLinkGivesNothing() {
        List<String> tokens = new ArrayList<>();
        // A deferred link with a gs_token parameter makes the SDK's AppLinkData pass "abc123" to
        // the callback.
        com.facebook.applinks.AppLinkData.setDeferredAppLink("myapp://open?gs_token=abc123");
        AppLinkData.fetchDeferredAppLinkData(activity, tokens::add);
        com.facebook.applinks.AppLinkData.setDeferredAppLink(null);
        // With no link the callback adds nothing: a null token would show up as "[abc123, null]".
        AppLinkData.fetchDeferredAppLinkData(activity, tokens::add);
        assertEquals("[abc123]", tokens.toString());
    }

    @Test
    public void theProvidersListedAreThoseTheDeviceCanUse() throws Exception {
        signInToAppWithProviders();
        // The providers are configured, but the device cannot handle any of them yet.
        assertEquals("[]", Arrays.toString(GetSocial.getInstance().getSupportedInviteProviders()));
        handle("mailto");
        handle("smsto");
        // SMS stays off even with an smsto handler until the telephony feature is on, and the
        // messenger stays off until its package is installed.
        assertEquals("[email]", Arrays.toString(GetSocial.getInstance().getSupportedInviteProviders()));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        installMessenger();
        assertEquals("[email, sms, messenger]", Arrays.toString(GetSocial.getInstance().getSupportedInviteProviders()));
    }

    @Test
    public void anEmailInviteCarriesTheReferralLinkAndTheProvidersImage() throws Exception {
        signInToAppWithProviders();
        handle("mailto");
        // "[APP_NAME]" becomes the name given in addApp ("Invite App"), and "[APP_INVITE_URL]"
        // becomes a link under the backend's "invite/" path.
        GetSocial.getInstance().inviteFriendsUsingProvider("email", "Play [APP_NAME]", "Join me: [APP_INVITE_URL]", null, referralData("level", "7"));
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // ACTION_SEND carries the attachment, while a selector with a mailto: URI limits the
        // choice to email apps.
        assertEquals("mailto:", intent.getSelector().getData().toString());
        assertEquals("Play Invite App", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me: " + backend.getApiUrl() + "invite/"));
        assertNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The type is image/jpeg even though the stored image was PNG.
        assertEquals("image/jpeg", intent.getType());
        // An email app tells nothing back: the number of friends is unknown.
        await(5, () -> heard.size() == 2);
        // The count of -1 follows the "intent" entry.
        assertEquals("[intent, -1]", heard.toString());
    }

    @Test
    public void theServerConfiguredMessengerGetsItsIntent() throws Exception {
        signInToAppWithProviders();
        installMessenger();
        // Only an intent some app resolves can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        GetSocial.getInstance().inviteFriendsUsingProvider("messenger", null, "Join me: [APP_INVITE_URL]", null, null);
        Intent intent = started();
        // The intent is built from the provider's properties (its package and data URI), not from
        // an action.
        assertNull(intent.getAction());
        assertEquals(MESSENGER, intent.getPackage());
        assertTrue(intent.getData().getQueryParameter("text").startsWith("Join me: " + backend.getApiUrl() + "invite/"));
    }

    @Test
    public void anAppsPluginIsListedAndItsInviteIsTrackedOnce() throws Exception {
        signInToAppWithProviders();
        final List<String> texts = new ArrayList<>();
        GetSocial.getInstance().registerPlugin("chat", appPlugin(texts));
        // Only "chat" is listed, because this device has no mail or SMS handler and no messenger
        // installed.
        assertEquals("[chat]", Arrays.toString(GetSocial.getInstance().getSupportedInviteProviders()));

        GetSocial.getInstance().inviteFriendsUsingProvider("chat", null, "Come [USER_NAME]", null, null);
        // The plugin's completion makes the SDK record an invite with the id "request-1" on the
        // backend.
        await(10, () -> backend.invitesSent().stream().anyMatch(sent -> sent.get("invite_id").getAsString().equals("request-1")));
        // The pause gives a second recording of the same invite time to arrive before the count of
        // one is checked.
        idle(300);
        // "[USER_NAME]" is replaced with the current user's display name before the text reaches
        // the plugin.
        assertEquals("[Come " + GetSocial.getInstance().getCurrentUser().getDisplayName() + "]", texts.toString());
        assertEquals("[intent, 2]", heard.toString());
        List<JsonObject> sent = backend.invitesSent();
        // Drops invites recorded for other ids, so exactly the entries for "request-1" remain.
        sent.removeIf(invite -> !invite.get("invite_id").getAsString().equals("request-1"));
        assertEquals(1, sent.size());
        assertEquals("chat", sent.get(0).get("provider").getAsString());
        assertEquals("[\"ann\",\"bob\"]", sent.get(0).get("invite_user_provider_ids").toString());
    }

    @Test
    public void theSmartInviteScreenListsTheProvidersAndATapInvitesBySms() throws Exception {
        signInToAppWithProviders();
        handle("mailto");
        handle("smsto");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // setText supplies the invite text the SMS row will use, placeholder included.
        SmartInviteViewBuilder.construct(PluginUtils.Source.FriendList).setText("Tap in: [APP_INVITE_URL]").show();
        // The rows are filled in after the screen shows, so the test waits until the SMS row
        // exists.
        settle(() -> row("SMS") != null);
        assertNotNull(row("Email"));
        row("SMS").performClick();
        Intent intent = started();
        // The SMS invite uses an smsto: selector, the same way the email invite uses mailto:.
        assertEquals("smsto:", intent.getSelector().getData().toString());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tap in: " + backend.getApiUrl() + "invite/"));
    }

    @Test
    public void anInstallFromAReferralLinkDeliversTheInvitersData() throws Exception {
        signInToAppWithProviders();
        handle("mailto");
        GetSocial.getInstance().inviteFriendsUsingProvider("email", null, "[APP_INVITE_URL]", null, referralData("level", "7"));
        // The invite text was just the placeholder, so EXTRA_TEXT is the bare referral link.
        String link = started().getStringExtra(Intent.EXTRA_TEXT);

        // The invited user's app: its install referrer carries the link.
        ShadowBuild.setBrand("Pixel");
        ShadowBuild.setManufacturer("Google");
        final List<List<Map<String, String>>> received = new ArrayList<>();
        GetSocial.getInstance().setOnReferralDataReceivedListener(new GetSocial.OnReferralDataReceivedListener() {
            @Override
            public void onReferralDataReceived(List<Map<String, String>> referralData) {
                // The referral listener must be called on the main looper.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                received.add(referralData);
            }
        });
        TrackInstall trackInstall = new TrackInstall();
        // The referrer has the install-referrer form. utm_source marks it as this SDK's, and
        // utm_content carries the link.
        trackInstall.referrer = "utm_source=getsocial&utm_content=" + link;
        OperationHandler.getInstance().execute(trackInstall);
        await(10, () -> received.size() == 1);
        // The referral data holds the inviter's key "level" with "7", plus "$provider" naming the
        // invite channel.
        assertEquals("7", received.get(0).get(0).get("level"));
        assertEquals("email", received.get(0).get(0).get("$provider"));
        assertEquals(Build.BRAND, last(backend.installs()).get("device_brand").getAsString());
    }

    @Test
    public void anUnknownProviderOrReferrerDoesNothing() throws Exception {
        signInToAppWithProviders();
        GetSocial.getInstance().inviteFriendsUsingProvider("unknown", "subject", "text", null, null);
        final List<Object> received = new ArrayList<>();
        GetSocial.getInstance().setOnReferralDataReceivedListener(new GetSocial.OnReferralDataReceivedListener() {
            @Override
            public void onReferralDataReceived(List<Map<String, String>> referralData) {
                received.add(referralData);
            }
        });
        // The install count is taken before the operation, so the wait below ends only once this
        // install is recorded.
        final int installs = backend.installs().size();
        TrackInstall trackInstall = new TrackInstall();
        trackInstall.referrer = "utm_source=elsewhere";
        OperationHandler.getInstance().execute(trackInstall);
        await(10, () -> backend.installs().size() > installs);
        // The pause gives any late referral or invite callback time to arrive before the lists are
        // checked for emptiness.
        idle(300);
        assertTrue(received.isEmpty());
        assertTrue(heard.isEmpty());
        // The unknown provider started no Activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    private static JsonObject last(List<JsonObject> list) {
        return list.get(list.size() - 1);
    }

    /** A row of the smart invite screen, by its provider's title. */
    private static View row(String title) {
        // Returns null while the SDK shows no content view, so the settle condition can poll
        // safely.
        return GetSocial.getController().getCurrentContentView() == null ? null : find(GetSocial.getController().getCurrentContentView(), title);
    }

    private static View find(View view, String description) {
        // Only shown views match. String.valueOf turns a missing description into the text "null",
        // so the lookup never throws.
        if (view.isShown() && description.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        // Searches depth-first in child order and returns the first match. Views that are not
        // ViewGroups have no children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
