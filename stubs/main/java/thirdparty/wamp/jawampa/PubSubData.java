// Stand-in for the Gson fork of jawampa's PubSubData (that fork is not served): carries the keyword
// arguments of ws.wamp.jawampa.PubSubData as a Gson tree.
package thirdparty.wamp.jawampa;

import com.google.gson.JsonObject;

/**
 * An event of a subscribed topic.
 */
public class PubSubData {

    /**
     * Unlike jawampa's, no details or positional arguments here.
     */
    private final JsonObject keywordArguments;

    PubSubData(JsonObject keywordArguments) {
        this.keywordArguments = keywordArguments;
    }

    /**
     * Returns the keyword arguments, or null when the message carried none.
     */
    public JsonObject keywordArguments() {
        return keywordArguments;
    }
}
