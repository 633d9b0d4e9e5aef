package im.getsocial.sdk.core;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;

/**
 * Object representing users in GetSocial environment
 */

public class User {

    /**
     * Protected so that CurrentUser can swap in the refreshed user after identity changes or a
     * reset.
     */
    protected InternalUser internalUser;

    /**
     * Every getter goes through internalUser, so a null here makes them all throw.
     */
    public User(InternalUser internalUser) {
        this.internalUser = internalUser;
    }

    /**
     * GetSocial's globally unique identifier of a user
     *
     * @return GetSocial user Id
     */
    public String getGuid() {
        return internalUser.getGuid();
    }

    /**
     * User's display name
     *
     * @return user's display name
     */
    public String getDisplayName() {
        return internalUser.getDisplayName();
    }

    /**
     * User's avatar URL
     *
     * @return Avatar URL or null if not provided
     */
    public String getAvatarUrl() {
        return internalUser.getAvatarUrl();
    }

    /**
     * Check if the user is anonymous user.
     * @return true if user is anonymous, false otherwise
     */
    public boolean isAnonymous() {
        return internalUser.isAnonymous();
    }

    /**
     * List the auth providers the user has identities for
     *
     * @return Names of the auth providers
     */
    public ArrayList<String> getIdentities() {
        // Builds a new list of provider names, so changing it leaves the user unchanged.
        return new ArrayList<>(this.internalUser.getIdentities().keySet());
    }

    /**
     * Check if there is already an identity for a specific provider
     * @param providerId Provider ID
     * @return true if there is already an identity for that provider, false otherwise
     */
    public boolean hasIdentityForProvider(final String providerId) {
        return internalUser.getUserIdForProvider(providerId) != null;
    }

    /**
     * Retrieve user ID for the auth provider.
     *
     * @param providerId The provider ID
     * @return The user ID on the specified provider.
     */
    public String getUserIdForProvider(final String providerId) {
        return internalUser.getUserIdForProvider(providerId);
    }

    /**
     * Convert user into JSON string.
     *
     * @return JSON string containing user's information
     */
    public String serialize() {
        // Produces, for example,
        // {"guid":"g","display_name":"n","avatar":"a","identities":{"p":"id"}}, with one
        // identities entry per provider.
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("guid", getGuid());
        jsonObject.addProperty("display_name", getDisplayName());
        jsonObject.addProperty("avatar", getAvatarUrl());

		final JsonObject providersJsonObject = new JsonObject();
        for (String name : getIdentities()) {
            providersJsonObject.addProperty(name, getUserIdForProvider(name));
        }
		jsonObject.add("identities", providersJsonObject);

        return jsonObject.toString();
    }

}
