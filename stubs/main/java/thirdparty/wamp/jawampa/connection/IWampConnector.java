// Stand-in for the Gson fork of jawampa's connection.IWampConnector (that fork is not served); the same
// shape as ws.wamp.jawampa.connection.IWampConnector.
package thirdparty.wamp.jawampa.connection;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Opens connections to one router.
 */
public interface IWampConnector {

    IPendingWampConnection connect(ScheduledExecutorService scheduler, IPendingWampConnectionListener connectListener,
                                   IWampConnectionListener connectionListener);
}
