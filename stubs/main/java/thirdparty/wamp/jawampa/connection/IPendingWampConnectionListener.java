// Stand-in for the Gson fork of jawampa's connection.IPendingWampConnectionListener (that fork is not served); the same
// shape as ws.wamp.jawampa.connection.IPendingWampConnectionListener.
package thirdparty.wamp.jawampa.connection;

/**
 * Told how a connection attempt ended.
 */
public interface IPendingWampConnectionListener {

    void connectSucceeded(IWampConnection connection);

    void connectFailed(Throwable cause);
}
