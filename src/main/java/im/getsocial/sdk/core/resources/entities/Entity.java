/*
 * Base for parsed entities. parse keeps the raw JSON text for toString and reads the guid from
 * data.guid, and getEntity chooses which subclass to build from a JSON object's keys.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Notification;

public class Entity extends Resource {

    private String guid;
    /**
     * JSON text of the object handed to parse, returned by toString; null until parse runs.
     */
    private String toString;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String toString() {
        return toString;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        toString = jsonObject.toString();
        // A missing data object or guid key ends in a NullPointerException, so parse fails.
        guid = jsonObject.getAsJsonObject("data").get("guid").getAsString();
    }

    /**
     * Wrapper keys are checked in a fixed order (user, game, developer, notification, activity),
     * so an object with both user and game becomes a user, and the factory gets the inner object.
     * Otherwise a uri prefix picks the class and the whole object is passed; for example uri
     * games/12 builds a Game. Anything else returns null.
     */
    public static Entity getEntity(JsonObject jsonObject) throws Exception {
        Entity entity;
        if (jsonObject.has("user")) {
            entity = new ResourceFactory<>(InternalUser.class, jsonObject.getAsJsonObject("user")).get(0);
        } else if (jsonObject.has("game")) {
            entity = new ResourceFactory<>(Game.class, jsonObject.getAsJsonObject("game")).get(0);
        } else if (jsonObject.has("developer")) {
            entity = new ResourceFactory<>(Developer.class, jsonObject.getAsJsonObject("developer")).get(0);
        } else if (jsonObject.has("notification")) {
            entity = new ResourceFactory<>(Notification.class, jsonObject.getAsJsonObject("notification")).get(0);
        } else if (jsonObject.has("activity")) {
            entity = new ResourceFactory<>(Activity.class, jsonObject.getAsJsonObject("activity")).get(0);
        } else if (jsonObject.has("uri")) {
            if (jsonObject.get("uri").getAsString().startsWith("users")) {
                entity = new ResourceFactory<>(InternalUser.class, jsonObject).get(0);
            } else if (jsonObject.get("uri").getAsString().startsWith("games")) {
                entity = new ResourceFactory<>(Game.class, jsonObject).get(0);
            } else if (jsonObject.get("uri").getAsString().startsWith("developers")) {
                entity = new ResourceFactory<>(Developer.class, jsonObject).get(0);
            } else if (jsonObject.get("uri").getAsString().startsWith("notifications")) {
                entity = new ResourceFactory<>(Notification.class, jsonObject).get(0);
            } else if (jsonObject.get("uri").getAsString().startsWith("activities")) {
                entity = new ResourceFactory<>(Activity.class, jsonObject).get(0);
            } else {
                entity = null;
            }
        } else {
            entity = null;
        }


        return entity;
    }
}
