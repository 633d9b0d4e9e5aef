// Stand-in for the Gson fork of jawampa's Reply (that fork is not served): carries the keyword
// arguments of ws.wamp.jawampa.Reply as a Gson tree.
package thirdparty.wamp.jawampa;

import com.google.gson.JsonObject;

/**
 * The result of a call.
 */
public class Reply {

    /**
     * Unlike jawampa's Reply, no positional arguments here.
     */
    private final JsonObject keywordArguments;

    Reply(JsonObject keywordArguments) {
        this.keywordArguments = keywordArguments;
    }

    /**
     * Returns the keyword arguments, or null when the message carried none.
     */
    public JsonObject keywordArguments() {
        return keywordArguments;
    }
}
