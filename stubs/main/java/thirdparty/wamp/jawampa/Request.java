// Stand-in for the Gson fork of jawampa's Request (that fork is not served): carries the keyword
// arguments of ws.wamp.jawampa.Request as a Gson tree.
package thirdparty.wamp.jawampa;

import com.google.gson.JsonObject;

/**
 * A call of a procedure this client registered. No reply can be sent through this stand-in.
 */
public class Request {

    /**
     * Unlike jawampa's Request, no details or positional arguments here.
     */
    private final JsonObject keywordArguments;

    Request(JsonObject keywordArguments) {
        this.keywordArguments = keywordArguments;
    }

    /**
     * Returns the keyword arguments, or null when the message carried none.
     */
    public JsonObject keywordArguments() {
        return keywordArguments;
    }
}
