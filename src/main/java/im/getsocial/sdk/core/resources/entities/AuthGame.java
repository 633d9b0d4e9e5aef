/*
 * Extends a game with its developer, push notification summary and invite providers, parsed from
 * the same payload after Game.parse. The invite and feature settings are read from the game's
 * properties object on each call.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.InviteProvider;
import im.getsocial.sdk.core.resources.PushNotificationsSummary;
import im.getsocial.sdk.core.util.GsonHelper;

public class AuthGame extends Game {

    private Developer developer;
    private PushNotificationsSummary pushNotificationsSummary;
    /**
     * Kept as the whole factory rather than element 0, so every invite provider in the payload
     * stays reachable.
     */
    private ResourceFactory<InviteProvider> inviteProviders;

    public Developer getDeveloper() {
        return developer;
    }

    public PushNotificationsSummary getPushNotificationsSummary() {
        return pushNotificationsSummary;
    }

    public ResourceFactory<InviteProvider> getInviteProviders() {
        return inviteProviders;
    }

    public String getInviteSubject() {
        return GsonHelper.getLocalisableString(getProperties(), "invite_subject", "");
    }

    public String getInviteText() {
        return GsonHelper.getLocalisableString(getProperties(), "invite_text", "");
    }

    public String getInviteImage() {
        return GsonHelper.asString(getProperties().get("invite_image"), "");
    }

    public boolean isSdkDisabled() {
        return GsonHelper.asBoolean(getProperties().get("sdk_disabled"), false);
    }

    public boolean isChatEnabled() {
        // Inverts chat_disabled, so a missing flag means chat is enabled.
        return !GsonHelper.asBoolean(getProperties().get("chat_disabled"), false);
    }

    public JsonArray getAnalyticsDisabledEvents() {
        return GsonHelper.asJsonArray(getProperties().get("analytics_disabled_events"), null);
    }

    public boolean getAnalyticsTrackPeople() {
        // Unlike the other settings this has no default, so a missing analytics_track_people key
        // makes get return null and the call throws.
        return getProperties().get("analytics_track_people").getAsBoolean();
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        // Game.parse reads the game and relationshipStatus keys from this same object, beside
        // developer and the other keys read below.
        super.parse(jsonObject);

        developer = new ResourceFactory<>(Developer.class, jsonObject.getAsJsonObject("developer")).get(0);
        pushNotificationsSummary = new ResourceFactory<>(PushNotificationsSummary.class, jsonObject.getAsJsonObject("pushNotificationsSummary")).get(0);
        inviteProviders = new ResourceFactory<>(InviteProvider.class, jsonObject.getAsJsonObject("inviteProviders"));
    }
}
