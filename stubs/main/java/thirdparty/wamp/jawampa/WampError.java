// Stand-in for the Gson fork of jawampa's WampError (that fork is not served); the same shape as
// ws.wamp.jawampa.WampError.
package thirdparty.wamp.jawampa;

/**
 * A WAMP protocol error, such as a frame that is not a valid WAMP message.
 */
public class WampError extends Exception {

    public WampError(String message) {
        super(message);
    }
}
