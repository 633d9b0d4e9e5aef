// Stand-in for the Gson fork of jawampa's WampSerialization (that fork is not served). Only JSON is
// offered; the client built by WampClientBuilder uses JSON only.
package thirdparty.wamp.jawampa;

/**
 * The serializations a connection may use.
 */
public enum WampSerialization {
    Json;

    /**
     * Returns the WebSocket subprotocol name of the serialization.
     */
    @Override
    public String toString() {
        return "wamp.2.json";
    }
}
