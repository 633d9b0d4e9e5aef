/*
 * Builds an invite through chained setters and sends it through the InvitePlugin registered for
 * the builder's provider, linking two asynchronous operations before the hand-off. send picks the
 * image: the caller's bitmap, else the plugin's invite image URL, else the game's invite image.
 * The fetched bitmap, or null on failure, passes into the referral URL request, and its url, or
 * null on failure, passes into inviteFriendsAndFinish. That method picks and fills subject and
 * text, then calls the plugin with an observer that tracks analytics and notifies the app's invite
 * listener. Setters must run before send, since the callbacks read these fields later.
 */
package im.getsocial.sdk.core.plugins.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.operations.ReferralDataUrlCreate;
import im.getsocial.sdk.core.operations.TrackInvitesSent;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InviteBuilder {
    private Context context;
    private String provider;
    private String subject;
    private String text;
    private Bitmap image;
    private Map<String, String> referralData;
    /**
     * Set to Developer by the constructor; it is reported in lowercase as the "source" analytics
     * property.
     */
    private PluginUtils.Source source;

    public static InviteBuilder construct(Context context, String provider) {
        return new InviteBuilder(context, provider);
    }

    private InviteBuilder(Context context, String provider) {
        this.context = context;
        this.provider = provider;
        this.source = PluginUtils.Source.Developer;
    }

    public InviteBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public InviteBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public InviteBuilder setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public InviteBuilder setReferralData(Map<String, String> referralData) {
        this.referralData = referralData;
        return this;
    }

    public InviteBuilder setSource(PluginUtils.Source source) {
        this.source = source;
        return this;
    }

    public void send() {
        InvitePlugin invitePlugin = PluginManager.getInstance().findPluginForProvider(provider, InvitePlugin.class);
        // Only a registered plugin is used; otherwise a warning is logged and nothing else
        // happens.
        if (invitePlugin != null) {
            AuthGame game = (AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource();

            // A bitmap set by the caller skips the download entirely.
            if (image != null) {
                getReferralDataUrlAndContinue(context, invitePlugin, image, game);
            } else if (!TextUtils.isEmpty(invitePlugin.getInviteImageUrl())) {
                getImageAndContinue(context, invitePlugin, invitePlugin.getInviteImageUrl(), game);
            } else {
                getImageAndContinue(context, invitePlugin, game.getInviteImage(), game);
            }
        } else {
            Log.w("Plugin '%s' is not registered with GetSocial. Did you call getSocial.registerPlugin(...)?", provider);
        }
    }

    /**
     * A failed download does not stop the invite; the chain continues with a null bitmap, so the
     * plugin is still invoked, only without an image.
     */
    private void getImageAndContinue(final Context context, final InvitePlugin invitePlugin, String imageUrl, final AuthGame game) {
        GetImage getImage = new GetImage(imageUrl);
        getImage.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                getReferralDataUrlAndContinue(context, invitePlugin, ((GetImage)operation).bitmap, game);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                getReferralDataUrlAndContinue(context, invitePlugin, null, game);
            }
        });
        OperationHandler.getInstance().sendOperation(getImage);
    }

    /**
     * The request carries the builder's referralData and provider; on failure the url is null,
     * which formatInviteString later turns into an empty string with a logged error.
     */
    private void getReferralDataUrlAndContinue(final Context context, final InvitePlugin invitePlugin, final Bitmap bitmap, final AuthGame game) {
        ReferralDataUrlCreate referralDataUrlCreate = new ReferralDataUrlCreate();
        referralDataUrlCreate.referralData = referralData;
        referralDataUrlCreate.provider = provider;
        referralDataUrlCreate.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                inviteFriendsAndFinish(context, invitePlugin, bitmap, game,((ReferralDataUrlCreate)operation).url);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                inviteFriendsAndFinish(context, invitePlugin, bitmap, game, null);
            }
        });
        OperationHandler.getInstance().execute(referralDataUrlCreate);
    }

    private void inviteFriendsAndFinish(Context context, InvitePlugin invitePlugin, Bitmap bitmap, AuthGame game, String referralDataUrl) {

        // Each string takes the first non-empty value of the caller's, the plugin's and the
        // game's, then fills placeholders without URL encoding.
        final String inviteSubject = formatInviteString(context, game, referralDataUrl, subject, invitePlugin.getInviteSubject(), game.getInviteSubject(), false);
        final String inviteText = formatInviteString(context, game, referralDataUrl, text, invitePlugin.getInviteText(), game.getInviteText(), false);

        invitePlugin.inviteFriends(context, inviteSubject, inviteText, referralDataUrl, bitmap, createInviteFriendsObserver(invitePlugin, source));
    }

    /**
     * For example, with an empty custom subject, a null plugin subject and a game subject of "Join
     * [APP_NAME]", the game string is chosen, localised, and then [APP_NAME] becomes the game's
     * display name.
     */
    private static String formatInviteString(Context context, AuthGame game, String referralDataUrl, String customString, String pluginString, String gameString, boolean urlEncode) {
        String finalString;
        if (!TextUtils.isEmpty(customString)) {
            finalString = customString;
        } else if (!TextUtils.isEmpty(pluginString)) {
            finalString = pluginString;
        } else {
            finalString = gameString;
        }
        finalString = Localisation.getLocalisedString(finalString);

        return formatInviteString(context, game, referralDataUrl, finalString, urlEncode);
    }

    /**
     * Also called by PluginManager.createInviteIntent with urlEncode true for intent data URIs.
     * The three app placeholders are always replaced. [APP_INVITE_URL] becomes an empty string
     * when no URL exists. [USER_NAME] is left untouched when the session has no USER entity, and
     * it becomes empty when that entity holds no user. The final trim drops spaces left by empty
     * substitutions: "Play [APP_NAME] [APP_INVITE_URL]" with a null URL becomes "Play Game " and
     * then "Play Game".
     */
    public static String formatInviteString(Context context, AuthGame game, String referralDataUrl, String text, boolean urlEncode) {
        String formatted = text;
        formatted = formatted.replace("[APP_ICON_URL]", urlEncode ? Utilities.urlEncode(game.getAvatarUrl()) : game.getAvatarUrl());
        formatted = formatted.replace("[APP_NAME]", urlEncode ? Utilities.urlEncode(game.getDisplayName()) : game.getDisplayName());
        formatted = formatted.replace("[APP_PACKAGE_NAME]", urlEncode ? Utilities.urlEncode(context.getPackageName()) : context.getPackageName());
        if (formatted.contains("[APP_INVITE_URL]")) {
            String inviteUrl = referralDataUrl;
            if(inviteUrl == null || inviteUrl.equals("")){
                Log.e("Cannot get the inviteUrl from the API ");
                inviteUrl = "";
            }
            formatted = formatted.replace("[APP_INVITE_URL]", urlEncode ? Utilities.urlEncode(inviteUrl) : inviteUrl);
        }

        if (formatted.contains("[USER_NAME]")) {
            Session.Entity entity = Session.getInstance().get(Session.Entity.Type.USER);
            if (entity != null) {
                InternalUser user = (InternalUser) entity.getResource();
                String userName = user == null ? "" : user.getDisplayName();

                formatted = formatted.replace("[USER_NAME]", urlEncode ? Utilities.urlEncode(userName) : userName);
            }
        }

        return formatted.trim();
    }

    /**
     * The intent callback and "invite_clicked" fire when this observer is built, just before
     * inviteFriends is called, not when the user finishes. The properties map is shared by all
     * three callbacks, so "total" or "error" added by one stay in the map for any later event from
     * the same observer.
     */
    private static InvitePlugin.InviteFriendsObserver createInviteFriendsObserver(final InvitePlugin invitePlugin, PluginUtils.Source source) {
        final String sourceName = source.name().toLowerCase(Locale.ENGLISH);
        final Map<String, Object> properties = new HashMap<>();
        properties.put("provider", invitePlugin.getProvider());
        properties.put("source", sourceName);

        invokeOnInviteFriendsIntentCallback();
        Analytics.getInstance().track("invite_clicked", properties);

        return new InvitePlugin.InviteFriendsObserver() {
            @Override
            public void onComplete(String requestId, List<String> to) {
                // Stays -1 when the plugin reports no recipient list, as createInvitePlugin's
                // plugins do with onComplete(null, null). The listener then receives -1 and no
                // TrackInvitesSent operation is sent.
                int total = -1;
                if (to != null) {
                    total = to.size();
                    properties.put("total", total);

                    TrackInvitesSent trackInvitesSent = new TrackInvitesSent();
                    trackInvitesSent.provider = invitePlugin.getProvider();
                    trackInvitesSent.inviteId = requestId;
                    trackInvitesSent.inviteUserProviderIds = GsonHelper.createJsonArrayFromCollection(to);
                    OperationHandler.getInstance().execute(trackInvitesSent);
                }

                invokeOnInvitedFriendsListenerCallback(total);
                Analytics.getInstance().track("invite_sent", properties);
            }

            @Override
            public void onCancel() {
                Analytics.getInstance().track("invite_canceled", properties);
            }

            @Override
            public void onError(Exception error) {
                // The error message is added only when an exception object is supplied.
                if (error != null) {
                    properties.put("error", error.getMessage());
                }

                Analytics.getInstance().track("invite_failed", properties);
            }
        };
    }

    /**
     * Exceptions from the app's listener are caught and logged so they do not escape into the
     * plugin's completion path.
     */
    private static void invokeOnInvitedFriendsListenerCallback(int total) {
        if (GetSocial.getInstance().getInviteFriendsListener() != null) {
            try {
                GetSocial.getInstance().getInviteFriendsListener().onInvitedFriends(total);
            } catch (Exception e) {
                Log.e(e, "Exception was thrown on onInviteFriendsIntent invocation, error: %s", e.getMessage());
            }
        }
    }

    private static void invokeOnInviteFriendsIntentCallback() {
        if (GetSocial.getInstance().getInviteFriendsListener() != null) {
            try {
                GetSocial.getInstance().getInviteFriendsListener().onInviteFriendsIntent();
            } catch (Exception e) {
                Log.e(e, "Exception was thrown on onInviteFriendsIntent invocation, error: %s", e.getMessage());
            }
        }
    }
}
