// Part of the stand-in for the Gson fork of jawampa (that fork is not served): converts between
// the Gson trees the SDK uses and the Jackson trees of jawampa-core.
package thirdparty.wamp.jawampa.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Gson <-> Jackson conversion by way of JSON text. A null tree stays null.
 */
public final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    public static ArrayNode toJackson(JsonArray array) {
        return (ArrayNode) read(array);
    }

    public static ObjectNode toJackson(JsonObject object) {
        return (ObjectNode) read(object);
    }

    public static JsonObject toGson(ObjectNode object) {
        return object == null ? null : JsonParser.parseString(toText(object)).getAsJsonObject();
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    public static String toText(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode read(JsonElement element) {
        if (element == null) {
            return null;
        }
        try {
            return MAPPER.readTree(element.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
