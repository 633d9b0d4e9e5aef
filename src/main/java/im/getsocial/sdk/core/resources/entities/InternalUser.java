/*
 * Represents a user. parse reads the core fields from the nested user object, then the
 * relationship status, relationship summary, SDK versions and auth providers beside it, and
 * rebuilds the identities map each time. Identities map provider names to user ids and decide
 * whether a user is anonymous. hasRequiredVersion compares a component's dotted version string
 * with a required one segment by segment, and the chat methods apply it to the CHAT component.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.AuthProviders;
import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.resources.RelationshipsSummary;
import im.getsocial.sdk.core.resources.Versions;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class InternalUser extends CoreEntity {

    public enum PresenceType {
        ONLINE(0),
        BUSY(1),
        AWAY(2),
        INVISIBLE(3),
        OFFLINE(4);

        private int intValue;

        PresenceType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Any code outside 0 to 4 maps to OFFLINE.
         */
        public static PresenceType fromInt(int intValue) {
            for (PresenceType presenceType : PresenceType.values()) {
                if (presenceType.intValue == intValue) {
                    return presenceType;
                }
            }
            return OFFLINE;
        }
    }

    public static abstract class Presence {
        /**
         * Only ONLINE and OFFLINE have localised text; BUSY, AWAY and INVISIBLE give an empty
         * string.
         */
        public static String getPresenceText(PresenceType presenceType) {
            switch (presenceType) {
                case ONLINE:
                    return Localisation.getLanguageStrings().PresenceOnline;
                case OFFLINE:
                    return Localisation.getLanguageStrings().PresenceOffline;
                default:
                    return "";
            }
        }
    }

    private RelationshipsSummary relationshipsSummary;
    protected Map<String, String> identities = new HashMap<>();
    protected Versions sdkVersions;
    private PresenceType presence;

    public InternalUser() {
    }

    /**
     * Each setter here also calls callOnResourceChanged. The identities map is copied, so later
     * changes to the caller's map do not reach this user, and null keeps the empty map.
     */
    public InternalUser(String guid, String displayName, String avatarUrl, Map<String, String> identities) {
        setAvatar(avatarUrl);
        setDisplayName(displayName);
        setGuid(guid);
        if (identities != null) {
            this.identities = new HashMap<>(identities);
        }
    }

    public RelationshipsSummary getRelationshipsSummary() {
        return relationshipsSummary;
    }

    /**
     * Returns a read-only view, so callers cannot edit identities, though the view still reflects
     * later parses.
     */
    public Map<String, String> getIdentities() {
        if (identities == null || identities.isEmpty()) {
            return Collections.emptyMap();
        } else {
            return Collections.unmodifiableMap(identities);
        }
    }

    public PresenceType getPresence() {
        return presence;
    }

    public void setPresence(PresenceType presence) {
        this.presence = presence;
    }

    public boolean isAnonymous() {
        return identities == null || identities.isEmpty();
    }

    public String getUserIdForProvider(String provider) {
        return identities.get(provider);
    }


    public boolean hasRequiredVersion(String component, String requiredVersion) {
        // getVersion reads the static map shared by all Versions instances, so the answer follows
        // the last stored version for the component rather than one kept per user. An unknown
        // version gives false.
        if (sdkVersions == null || sdkVersions.getVersion(component) == null) {
            return false;
        }

        String componentVersion = sdkVersions.getVersion(component);
        // Equal strings pass at once, even when a segment is not numeric.
        if (requiredVersion.equals(componentVersion)) {
            return true;
        } else {
            // Segments are compared left to right, and a missing one counts as 0. For example,
            // current 1.2 against required 1.10.0 gives 1 = 1, then 10 > 2, so false; current 2.0
            // against 1.9.5 is true at the first segment.
            String[] currentVersions = componentVersion.split(Pattern.quote("."));
            String[] requiredVersions = requiredVersion.split(Pattern.quote("."));
            for (int i = 0; i < Math.max(currentVersions.length, requiredVersions.length) ; i++) {
                String currentSegmentString = (i < currentVersions.length) ? currentVersions[i] : "0";
                String requiredSegmentString = (i < requiredVersions.length) ? requiredVersions[i] : "0";
                try {
                    int cVersion = Integer.parseInt(currentSegmentString);
                    int rVersion = Integer.parseInt(requiredSegmentString);

                    if (rVersion < cVersion) {
                        return true;
                    } else if (rVersion > cVersion) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    //semver parsing fails. Return that it's not good
                    return false;
                }
            }
        }

        // Reached when every segment is equal, for example 1.0 against 1.0.0.
        return true;
    }

    public boolean hasRequiredMinimumChatVersion() {
        // 1.0.0 is the lowest chat version accepted here.
        return hasRequiredChatVersion("1.0.0");
    }

    public boolean hasRequiredChatVersion(String requiredVersion) {
        return hasRequiredVersion(Versions.COMPONENT_CHAT, requiredVersion);
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        super.parse(jsonObject.getAsJsonObject("user"));

        // Each optional block goes through GsonHelper.asJsonObject with null as the fallback
        // before it reaches the factory.
        relationshipStatus = new ResourceFactory<>(RelationshipStatus.class, GsonHelper.asJsonObject(jsonObject.get("relationshipStatus"), null)).get(0);
        relationshipsSummary = new ResourceFactory<>(RelationshipsSummary.class, GsonHelper.asJsonObject(jsonObject.get("relationshipsSummary"), null)).get(0);
        sdkVersions = new ResourceFactory<>(Versions.class, GsonHelper.asJsonObject(jsonObject.get("versions"), null)).get(0);

        AuthProviders authProviders = new ResourceFactory<>(AuthProviders.class, GsonHelper.asJsonObject(jsonObject.get("authProviders"), null)).get(0);
        // The payload's providers replace the previous ones, so a removed identity is gone.
        identities.clear();
        // Without an authProviders block the map stays empty after the clear, so isAnonymous
        // returns true.
        if (authProviders != null) {

            Map<String, String> providers = authProviders.getProviders();
            for (String provider: providers.keySet()) {
                identities.put(provider, providers.get(provider));
            }
        }
    }
}
