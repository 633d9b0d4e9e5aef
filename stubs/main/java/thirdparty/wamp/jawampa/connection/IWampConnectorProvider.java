// Stand-in for the Gson fork of jawampa's connection.IWampConnectorProvider (that fork is not served); the same
// shape as ws.wamp.jawampa.connection.IWampConnectorProvider.
package thirdparty.wamp.jawampa.connection;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import thirdparty.wamp.jawampa.WampSerialization;

/**
 * Creates the connectors and the scheduler a WampClient runs on.
 */
public interface IWampConnectorProvider {

    IWampConnector createConnector(URI uri, IWampClientConnectionConfig configuration, List<WampSerialization> serializations)
            throws Exception;

    ScheduledExecutorService createScheduler();
}
