/*
 * Parses a game by reading its core fields from the nested game object and its relationship status
 * from the sibling relationshipStatus object.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.RelationshipStatus;

public class Game extends CoreEntity {

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        super.parse(jsonObject.getAsJsonObject("game"));

        relationshipStatus = new ResourceFactory<>(RelationshipStatus.class, jsonObject.getAsJsonObject("relationshipStatus")).get(0);
    }
}
