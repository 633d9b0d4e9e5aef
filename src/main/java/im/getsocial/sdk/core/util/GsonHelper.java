/*
 * Shared Gson instance plus static helpers for reading and writing Gson JSON trees. The parse
 * methods turn Gson's IllegalStateException and JsonSyntaxException into the SDK's
 * ParsingException. The stream reader instead logs any failure and returns null. The as* and opt*
 * readers treat a missing element and JSON null alike, and return the caller's default when the
 * element has the wrong shape. The put* writers skip or remove entries when given null.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import im.getsocial.sdk.core.resource.ParsingException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;

public class GsonHelper {

    private static final Gson gson;
    private static final JsonParser gsonParser = new JsonParser();

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // With serializeNulls, getGson writes null fields as JSON null instead of dropping them
        // from the output.
        gsonBuilder.serializeNulls();
        gson = gsonBuilder.create();
    }

    public static Gson getGson() {
        return gson;
    }

    public static JsonParser getGsonParser() {
        return gsonParser;
    }

    public static JsonObject parseInputStreamToJsonObject(InputStream inputStream) {
        if (inputStream != null) {
            // InputStreamReader without a charset decodes with the platform default encoding.
            // Lines are rejoined with '\n', so CRLF input reaches the parser with plain newlines.
            BufferedReader br = new BufferedReader(new InputStreamReader((inputStream)));
            String line;
            StringBuilder content = new StringBuilder();
            try {
                while ((line = br.readLine()) != null) {
                    content.append(line).append('\n');

                }
                // A ParsingException, including one caused by a non-object root, is caught below,
                // logged, and turned into a null return.
                return GsonHelper.parseToJsonObject(content.toString());
            } catch (Exception e) {
                Log.e(e, e.getMessage());
            } finally {
                // Both the reader and the caller's stream are closed, even after a failure, so the
                // stream cannot be reused afterwards.
                try {
                    br.close();
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(e, e.getMessage());
                }
            }
        }

        return null;
    }


    public static JsonElement parse(String json) throws ParsingException {
        try {
            return getGsonParser().parse(json);
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    public static JsonObject parseToJsonObject(String json) throws ParsingException {
        try {
            // getAsJsonObject throws IllegalStateException when the root is an array or primitive.
            // That exception is wrapped below, so input such as "[1]" fails with ParsingException.
            return getGsonParser().parse(json).getAsJsonObject();
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    public static JsonArray parseToJsonArray(String json) throws ParsingException {
        try {
            return getGsonParser().parse(json).getAsJsonArray();
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    /**
     * Any exception counts as false, for example on null, an object, or a non-numeric string. A
     * numeric string such as "42" passes, and so does a fractional number such as 3.7.
     */
    public static boolean canConvertToInt(final JsonElement json) {
        try {
            json.getAsInt();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean canConvertToLong(final JsonElement json) {
        try {
            json.getAsLong();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isJsonArray(final Object object) {
        if (object == null) {
            return false;
        }

        if (!(object instanceof JsonElement)) {
            return false;
        }

        final JsonElement jsonElement = (JsonElement) object;

        return !isNull(jsonElement) && jsonElement.isJsonArray();
    }

    public static boolean isJsonObject(final Object object) {
        if (object == null) {
            return false;
        }

        if (!(object instanceof JsonElement)) {
            return false;
        }

        final JsonElement jsonElement = (JsonElement) object;

        return !isNull(jsonElement) && jsonElement.isJsonObject();
    }

    /**
     * Only JSON strings count as textual. Numbers and booleans give false even though they can be
     * read as strings.
     */
    public static boolean isTextual(final JsonElement object) {
        return !isNull(object) && object.isJsonPrimitive() && object.getAsJsonPrimitive().isString();
    }

    public static boolean asBoolean(final JsonElement object, boolean defaultValue) {

        boolean result = defaultValue;

        if (!isNull(object)) {
            // Only a real JSON boolean is read. The string "true" still returns defaultValue.
            if (object.isJsonPrimitive() && object.getAsJsonPrimitive().isBoolean()) {
                result = object.getAsBoolean();
            }
        }
        return result;
    }

    public static long asLong(final JsonElement object, long defaultValue) {

        long result = defaultValue;

        if (!isNull(object)) {
            // Any primitive that parses as a long is accepted, so the string "12" gives 12. The
            // values "abc" and true give defaultValue.
            if (object.isJsonPrimitive() && canConvertToLong(object)) {
                result = object.getAsLong();
            }
        }
        return result;
    }

    public static String asString(final JsonElement object, String defaultValue) {

        String result = defaultValue;

        if (!isNull(object)) {
            // Only JSON strings are returned. A number such as 5 gives defaultValue here, unlike
            // Gson's getAsString.
            if (object.isJsonPrimitive() && object.getAsJsonPrimitive().isString()) {
                result = object.getAsString();
            }
        }
        return result;
    }

    public static JsonObject asJsonObject(final JsonElement object, JsonObject defaultValue) {

        JsonObject result = defaultValue;

        if (!isNull(object)) {
            if (object.isJsonObject()) {
                result = object.getAsJsonObject();
            }
        }

        return result;
    }

    public static JsonArray asJsonArray(final JsonElement object, JsonArray defaultValue) {

        JsonArray result = defaultValue;

        if (!isNull(object)) {
            if (object.isJsonArray()) {
                result = object.getAsJsonArray();
            }
        }

        return result;
    }

    public static int asInt(final JsonElement object, int defaultValue) {

        int result = defaultValue;

        if (!isNull(object)) {
            // Unlike asLong, only JSON numbers are accepted, so the string "12" gives
            // defaultValue. intValue truncates, so 3.9 gives 3.
            if (object.isJsonPrimitive() && object.getAsJsonPrimitive().isNumber()) {
                result = object.getAsJsonPrimitive().getAsNumber().intValue();
            }
        }

        return result;
    }

    public static boolean isNull(final JsonElement jsonElement) {
        return jsonElement == null || jsonElement.isJsonNull();
    }

    /**
     * A null key or value leaves parentElement untouched, so any earlier value under that key is
     * kept.
     */
    public static void putOptProperty(final JsonObject parentElement, final String key, final String value) {

        if (key == null) {
            return;
        }

        if (value == null) {
            return;
        }

        parentElement.addProperty(key, value);
    }

    public static int optInt(final JsonObject jsonObject, final String memberName, final int fallback) {

        if (jsonObject != null) {
            final JsonElement value = jsonObject.get(memberName);

            // A missing member gives null, which canConvertToInt rejects, so the fallback is
            // returned. A value of 3.7 yields 3, and the string "12" yields 12.
            if (canConvertToInt(value)) {
                return value.getAsInt();
            }
        }

        return fallback;
    }

    public static JsonArray createJsonArrayFromCollection(Collection<String> collection) {
        JsonArray toReturn = new JsonArray();
        for (String item : collection) {
            toReturn.add(item);
        }
        return toReturn;
    }

    public static void putObject(final JsonObject jsonObject, final String key, final Object value) {
        if (jsonObject == null) {
            return;
        }
        // The checks below are independent ifs whose types do not overlap, so at most one branch
        // writes. A value of any other type, such as Float or Short, is ignored and leaves the
        // existing entry in place.
        if (value == null) {
            jsonObject.remove(key);
        }
        if (value instanceof JsonObject) {
            jsonObject.add(key, (JsonObject) value);
        }
        if (value instanceof JsonArray) {
            jsonObject.add(key, (JsonArray) value);
        }
        if (value instanceof String) {
            jsonObject.addProperty(key, (String) value);
        }
        if (value instanceof Boolean) {
            jsonObject.addProperty(key, (Boolean) value);
        }
        if (value instanceof Integer) {
            jsonObject.addProperty(key, (Integer) value);
        }
        if (value instanceof Long) {
            jsonObject.addProperty(key, (Long) value);
        }
        if (value instanceof Double) {
            jsonObject.addProperty(key, (Double) value);
        }
        if (value instanceof JsonNull) {
            jsonObject.add(key, JsonNull.INSTANCE);
        }
    }


    /**
     * Each entry goes through putObject, so null values and unsupported value types simply produce
     * no member.
     */
    public static <T> JsonObject createJsonObjectFromGenericMap(Map<String, T> map) {
        final JsonObject toReturn = new JsonObject();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            putObject(toReturn, entry.getKey(), entry.getValue());
        }
        return toReturn;
    }

    public static String getLocalisableString(JsonObject jsonObject, String key, String defaultString) {
        final JsonElement jsonElement = jsonObject.get(key);
        // Object or array values come back as their compact JSON text, for example {"en":"Hi"}.
        // String values come back as-is. Anything else, including a missing key, gives
        // defaultString.
        if (isJsonObject(jsonElement) || isJsonArray(jsonElement)) {
            return jsonElement.toString();
        }
        return asString(jsonElement, defaultString);
    }
}
