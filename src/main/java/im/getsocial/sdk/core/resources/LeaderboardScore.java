/*
 * One leaderboard entry: the scoring user, the score value and its rank.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class LeaderboardScore extends Resource {

    private InternalUser user;
    private int value;
    private int rank;

    /**
     * Wraps the stored user in a new User on every call, so two calls return distinct objects.
     */
    public User getUser() {
        return new User(user);
    }

    public int getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        // Entity.getEntity reads the user from this same score object; value and rank are required
        // integer keys.
        user = (InternalUser) Entity.getEntity(jsonObject);
        value = jsonObject.get("value").getAsInt();
        rank = jsonObject.get("rank").getAsInt();
    }
}
