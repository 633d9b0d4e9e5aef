/*
 * Contract for objects converted to JSON text and loaded from Gson JsonObjects, with hook methods
 * that may throw on serialising or parsing failures.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;

public interface SerializableToJson {

    String serialize();

    void onSerialize(JsonObject jsonObject) throws SerialisingException;

    void deserialize(JsonObject jsonObject);

    void onDeserialize(JsonObject jsonObject) throws ParsingException;
}
