// Stand-in for the Gson fork of jawampa's connection.IPendingWampConnection (that fork is not served); the same
// shape as ws.wamp.jawampa.connection.IPendingWampConnection.
package thirdparty.wamp.jawampa.connection;

/**
 * A connection attempt that has not finished yet.
 */
public interface IPendingWampConnection {

    void cancelConnect();
}
