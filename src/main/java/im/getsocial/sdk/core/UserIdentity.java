package im.getsocial.sdk.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents identity of a user from authentication realms
 * like Facebook, Google+...
 */
public class UserIdentity {
    /**
     * Provider constants are lower case, matching the lower-casing done in the constructor.
     */
    public static final String PROVIDER_FACEBOOK = "facebook";
    public static final String PROVIDER_GOOGLEPLUS = "googleplus";
    public static final String PROVIDER_GOOGLEPLAY = "googleplay";
    public static final String PROVIDER_AUTH_INFO = "user_info";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_ACCESS_TOKEN = "token";
    public static final String KEY_EXTERNAL_USER_ID = "external_user_id";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_AVATAR = "avatar";

    public static final String PROPERTY_PROVIDER_ID = "provider_id";
    public static final String PROPERTY_INFO = "info";

    /**
     * Create UserIdentity from given provider ID and login information.
     *
     * @param provider Provider ID or Provider Name
     * @param loginInfo Login information
     * @return {@link UserIdentity} userIdentity instance with values from the parameters
     */
    public static UserIdentity create(final String provider, final Map<String, String> loginInfo) {
        // Only the provider is checked here. loginInfo is stored as given, so later changes by the
        // caller show up in getInfo.
        if (provider == null || "".equals(provider)) {
            throw new IllegalArgumentException("Provider cannot be null or empty");
        }

        return new UserIdentity(provider, loginInfo);
    }

    /**
     * Stores userId under KEY_USER_ID and password under KEY_ACCESS_TOKEN. All three arguments
     * must be non-empty.
     */
    public static UserIdentity create(final String provider, final String userId, final String password) {
        if (provider == null || "".equals(provider)) {
            throw new IllegalArgumentException("Provider cannot be null or empty");
        }

        if (userId == null || "".equals(userId)) {
            throw new IllegalArgumentException("UserId cannot be null or empty");
        }

        if (password == null || "".equals(password)) {
            throw new IllegalArgumentException("Password cannot be null or empty");
        }

        final Map<String, String> info = new HashMap<>();
        info.put(KEY_USER_ID, userId);
        info.put(KEY_ACCESS_TOKEN, password);
        return new UserIdentity(provider, info);
    }

    /**
     * Create UserIdentity from given provider ID and access token.
     *
     * @param provider Provider ID
     * @param accessToken Access token
     * @return {@link UserIdentity} userIdentity instance with values from the parameters
     */
    public static UserIdentity create(final String provider, final String accessToken) {
        if (provider == null || "".equals(provider)) {
            throw new IllegalArgumentException("Provider cannot be null or empty");
        }

        if (accessToken == null || "".equals(accessToken)) {
            throw new IllegalArgumentException("Token cannot be null or empty");
        }

        final Map<String, String> info = new HashMap<>();
        // The token is the only login entry.
        info.put(KEY_ACCESS_TOKEN, accessToken);
        return new UserIdentity(provider, info);
    }

    /**
     * Create UserIdentity from Facebook access token.
     *
     * @param token Facebook access token
     * @return {@link UserIdentity} userIdentity instance containing Facebook credentials
     */
    public static UserIdentity createFacebookIdentity(final String token) {
        // Goes through create, so a null or empty token throws IllegalArgumentException.
        return create(PROVIDER_FACEBOOK, token);
    }

    /**
     * Create UserIdentity from JSON string.
     *
     * @param serializedIdentityInfo JSON string
     * @return {@link UserIdentity} userIdentity instance with values from the JSON string
     */
    public static UserIdentity createFromJsonString(final String serializedIdentityInfo) {
        final JsonObject jsonIdentity;
        try {
            // Expects a shape like {"provider_id":"p","info":{"token":"t"}}. A missing provider_id
            // or info fails with NullPointerException. A nested value in info makes getAsString
            // throw. ParsingException comes back out unchecked.
            jsonIdentity = GsonHelper.parse(serializedIdentityInfo).getAsJsonObject();
            final String provider = jsonIdentity.get(PROPERTY_PROVIDER_ID).getAsString();
            final Map<String, String> info = new HashMap<>();
            final JsonObject loginInfo = jsonIdentity.getAsJsonObject(PROPERTY_INFO);

            for (Map.Entry<String, JsonElement> mapEntry : loginInfo.entrySet()) {
                final String key = mapEntry.getKey();
                final String value = mapEntry.getValue().getAsString();
                info.put(key, value);
            }

            return new UserIdentity(provider, info);
        } catch (ParsingException exception) {
            throw new RuntimeException(exception);
        }
    }

    private UserIdentity(final String provider, final Map<String, String> loginInfo) {
        // For example, "User_Info" becomes "user_info" and equals PROVIDER_AUTH_INFO.
        this.provider = provider.toLowerCase();
        this.loginInfo = loginInfo;
    }

    public String getProvider() {
        return provider;
    }

    public Map<String, String> getInfo() {
        // A read-only view. Writes throw UnsupportedOperationException, but changes to the
        // underlying map still show through.
        return Collections.unmodifiableMap(loginInfo);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("providerId='").append(provider).append('\'');
        sb.append(", loginInfo=").append(loginInfo);
        return sb.toString();
    }

    private String provider;
    private Map<String, String> loginInfo;

}
