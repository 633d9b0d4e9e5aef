// Stand-in for the Gson fork of jawampa's connection.IWampConnection (that fork is not served); the same
// shape as ws.wamp.jawampa.connection.IWampConnection.
package thirdparty.wamp.jawampa.connection;

import thirdparty.wamp.jawampa.WampMessages;
import thirdparty.wamp.jawampa.WampSerialization;

/**
 * An open connection that sends WAMP messages.
 */
public interface IWampConnection {

    WampSerialization serialization();

    boolean isSingleWriteOnly();

    void sendMessage(WampMessages.WampMessage message, IWampConnectionPromise<Void> promise);

    void close(boolean sendRemaining, IWampConnectionPromise<Void> promise);
}
