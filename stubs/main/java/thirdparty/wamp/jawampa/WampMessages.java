// Stand-in for the Gson fork of jawampa's WampMessages (that fork is not served): a WampMessage
// holds a ws.wamp.jawampa.WampMessages.WampMessage and converts it from and to a Gson JsonArray.
package thirdparty.wamp.jawampa;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import thirdparty.wamp.jawampa.internal.Json;

/**
 * Holder of the WAMP message type.
 */
public final class WampMessages {

    private WampMessages() {
    }

    /**
     * One WAMP message, which is a JSON array on the wire.
     */
    public static class WampMessage {

        private final ws.wamp.jawampa.WampMessages.WampMessage core;

        /** Wraps a jawampa-core message (used by the shim's connector adapter). */
        public WampMessage(ws.wamp.jawampa.WampMessages.WampMessage core) {
            this.core = core;
        }

        /** Returns the jawampa-core message (used by the shim's connector adapter). */
        public ws.wamp.jawampa.WampMessages.WampMessage core() {
            return core;
        }

        /**
         * Parses a message; returns null for an unknown message type, as jawampa-core does.
         */
        public static WampMessage fromObjectArray(JsonArray array) throws WampError {
            final ws.wamp.jawampa.WampMessages.WampMessage message;
            try {
                message = ws.wamp.jawampa.WampMessages.WampMessage.fromObjectArray(Json.toJackson(array));
            } catch (ws.wamp.jawampa.WampError e) {
                throw new WampError(e.getMessage());
            } catch (RuntimeException e) {
                final WampError error = new WampError("jawampa.error.invalid_message");
                error.initCause(e);
                throw error;
            }
            return message == null ? null : new WampMessage(message);
        }

        public JsonArray toObjectArray(Gson gson) throws WampError {
            try {
                return gson.fromJson(Json.toText(core.toObjectArray(Json.mapper())), JsonArray.class);
            } catch (ws.wamp.jawampa.WampError e) {
                throw new WampError(e.getMessage());
            }
        }
    }
}
