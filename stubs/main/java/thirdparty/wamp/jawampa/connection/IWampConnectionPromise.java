// Stand-in for the Gson fork of jawampa's connection.IWampConnectionPromise (that fork is not served); the same
// shape as ws.wamp.jawampa.connection.IWampConnectionPromise.
package thirdparty.wamp.jawampa.connection;

/**
 * Completed by the connection once a send or close is done.
 */
public interface IWampConnectionPromise<T> {

    void fulfill(T value);

    void reject(Throwable error);
}
