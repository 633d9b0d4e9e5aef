/*
 * Holds what users and games share: an avatar URL, display name, properties object and
 * relationship status, parsed from the object's data block after Entity.parse. Each setter stores
 * the value and then calls callOnResourceChanged.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.util.GsonHelper;

//User and Game
public class CoreEntity extends Entity {

    private String avatarUrl;
    private String displayName;
    private JsonObject properties;
    /**
     * Protected and not set here; the Game and InternalUser parse methods assign it.
     */
    protected RelationshipStatus relationshipStatus;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public RelationshipStatus getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setAvatar(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        callOnResourceChanged();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        callOnResourceChanged();
    }

    public void setProperties(JsonObject properties) {
        this.properties = properties;
        callOnResourceChanged();
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        // Entity.parse reads the guid from this same data block.
        super.parse(jsonObject);

        JsonObject data = jsonObject.getAsJsonObject("data");

        // Avatar falls back to an empty string, but display_name has none: if that key is missing,
        // get returns null and parse throws.
        avatarUrl = GsonHelper.asString(data.get("avatar"),"");
        displayName = data.get("display_name").getAsString();

        if (GsonHelper.isNull(data.get("properties"))) {//missing or JSON null properties become an empty object
            properties = new JsonObject();
        } else {
            properties = data.getAsJsonObject("properties");
        }
    }
}
