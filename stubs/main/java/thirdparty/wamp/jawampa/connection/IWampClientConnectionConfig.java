// Stand-in for the Gson fork of jawampa's connection.IWampClientConnectionConfig (that fork is not served); the same
// shape as ws.wamp.jawampa.connection.IWampClientConnectionConfig.
package thirdparty.wamp.jawampa.connection;

/**
 * Connection settings of a connector (a marker; none are defined).
 */
public interface IWampClientConnectionConfig {
}
