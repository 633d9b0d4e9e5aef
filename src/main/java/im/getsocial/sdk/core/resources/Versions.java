/*
 * Keeps a version string per component name; parse fills it from a JSON object and getVersion
 * reads it, and CHAT is the only component read from JSON.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.HashMap;
import java.util.Map;

public class Versions extends Resource {
    public static final String COMPONENT_CHAT = "CHAT";

    /**
     * Static, so every Versions instance reads and writes one shared map, and a later parse
     * replaces the value an earlier one stored.
     */
    private static Map<String, String> versions = new HashMap<>();

    public String getVersion(String component) {
        return versions.get(component);
    }

    public void putVersion(String component, String version) {
        if (component == null) {
            return;
        }
        // A null version removes the component, so getVersion then returns null for it.
        if (version == null) {
            versions.remove(component);
        } else {
            versions.put(component, version);
        }
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        putVersion(COMPONENT_CHAT, GsonHelper.asString(jsonObject.get(COMPONENT_CHAT), "0"));
    }
}
