// Stand-in for the Gson fork of jawampa's connection.IWampConnectionListener (that fork is not served); the same
// shape as ws.wamp.jawampa.connection.IWampConnectionListener.
package thirdparty.wamp.jawampa.connection;

import thirdparty.wamp.jawampa.WampMessages;

/**
 * Told what arrives on an open connection.
 */
public interface IWampConnectionListener {

    void transportClosed();

    void transportError(Throwable cause);

    void messageReceived(WampMessages.WampMessage message);
}
