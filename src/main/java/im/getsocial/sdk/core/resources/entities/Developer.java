/*
 * Parses a developer by unwrapping its nested object before the shared entity parsing runs.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

public class Developer extends CoreEntity {

    /**
     * getAsJsonObject returns null for a missing key, and that null is passed on to the parse in
     * CoreEntity.
     */
    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        // The developer's own fields sit under "developer", as a game's sit under "game".
        super.parse(jsonObject.getAsJsonObject("developer"));
    }
}
