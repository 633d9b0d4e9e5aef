/*
 * Reads a session's id and secret from a JSON object in parse and hands them back through the two
 * getters.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class Session extends Resource {

    private String guid;
    private String secret;

    public String getGuid() {
        return guid;
    }

    public String getSecret() {
        return secret;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        // The JSON key is id, and it is stored as guid.
        guid = jsonObject.get("id").getAsString();
        secret = jsonObject.get("secret").getAsString();
    }
}
