/*
 * Turns a score's JSON object into a rank, a numeric value and the user who holds it; parse fills
 * the three fields and the getters only read them back.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Entity;

public class Score extends Resource {

    private int rank;
    private int value;
    private Entity user;

    public int getRank() {
        return rank;
    }

    public int getValue() {
        return value;
    }

    public Entity getUser() {
        return user;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {

        // A missing rank or value key makes get return null, so getAsInt throws and parse fails.
        rank = jsonObject.get("rank").getAsInt();
        value = jsonObject.get("value").getAsInt();
        user = new ResourceFactory<>(Entity.class, jsonObject.getAsJsonObject("user")).get(0);
    }
}
