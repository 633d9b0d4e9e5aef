// Part of the stand-in for the Gson fork of jawampa (that fork is not served): lets jawampa-core
// run on the shim's connector provider (the SDK's AndroidAsyncWampConnector).
package thirdparty.wamp.jawampa.internal;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import thirdparty.wamp.jawampa.WampMessages;
import thirdparty.wamp.jawampa.WampSerialization;
import thirdparty.wamp.jawampa.connection.IPendingWampConnection;
import thirdparty.wamp.jawampa.connection.IPendingWampConnectionListener;
import thirdparty.wamp.jawampa.connection.IWampConnection;
import thirdparty.wamp.jawampa.connection.IWampConnectionListener;
import thirdparty.wamp.jawampa.connection.IWampConnectionPromise;
import thirdparty.wamp.jawampa.connection.IWampConnector;
import thirdparty.wamp.jawampa.connection.IWampConnectorProvider;

/**
 * A jawampa-core connector provider on top of a shim one. Outgoing core messages are wrapped in
 * shim messages and incoming shim messages are unwrapped; everything else is passed through.
 */
public class CoreProviderAdapter implements ws.wamp.jawampa.connection.IWampConnectorProvider {

    private final IWampConnectorProvider provider;

    public CoreProviderAdapter(IWampConnectorProvider provider) {
        this.provider = provider;
    }

    @Override
    public ScheduledExecutorService createScheduler() {
        return provider.createScheduler();
    }

    /**
     * The client is built for JSON only, and the core connection configuration (none is set) is
     * not passed on.
     */
    @Override
    public ws.wamp.jawampa.connection.IWampConnector createConnector(
            URI uri, ws.wamp.jawampa.connection.IWampClientConnectionConfig configuration,
            List<ws.wamp.jawampa.WampSerialization> serializations) throws Exception {
        final IWampConnector connector = provider.createConnector(uri, null, Collections.singletonList(WampSerialization.Json));
        return (scheduler, connectListener, connectionListener) -> {
            final IPendingWampConnection pending = connector.connect(scheduler, new IPendingWampConnectionListener() {
                @Override
                public void connectSucceeded(IWampConnection connection) {
                    connectListener.connectSucceeded(toCore(connection));
                }

                @Override
                public void connectFailed(Throwable cause) {
                    connectListener.connectFailed(cause);
                }
            }, new IWampConnectionListener() {
                @Override
                public void transportClosed() {
                    connectionListener.transportClosed();
                }

                @Override
                public void transportError(Throwable cause) {
                    connectionListener.transportError(cause);
                }

                @Override
                public void messageReceived(WampMessages.WampMessage message) {
                    connectionListener.messageReceived(message == null ? null : message.core());
                }
            });
            return pending::cancelConnect;
        };
    }

    private static ws.wamp.jawampa.connection.IWampConnection toCore(final IWampConnection connection) {
        return new ws.wamp.jawampa.connection.IWampConnection() {
            @Override
            public ws.wamp.jawampa.WampSerialization serialization() {
                // This is always JSON, whatever the shim connection would report, whereas
                // jawampa's connection reports the serialization it actually negotiated.
                return ws.wamp.jawampa.WampSerialization.Json;
            }

            @Override
            public boolean isSingleWriteOnly() {
                return connection.isSingleWriteOnly();
            }

            @Override
            public void sendMessage(ws.wamp.jawampa.WampMessages.WampMessage message,
                                    ws.wamp.jawampa.connection.IWampConnectionPromise<Void> promise) {
                connection.sendMessage(new WampMessages.WampMessage(message), toShim(promise));
            }

            @Override
            public void close(boolean sendRemaining, ws.wamp.jawampa.connection.IWampConnectionPromise<Void> promise) {
                connection.close(sendRemaining, toShim(promise));
            }
        };
    }

    private static IWampConnectionPromise<Void> toShim(
            final ws.wamp.jawampa.connection.IWampConnectionPromise<Void> promise) {
        return new IWampConnectionPromise<Void>() {
            @Override
            public void fulfill(Void value) {
                promise.fulfill(value);
            }

            @Override
            public void reject(Throwable error) {
                promise.reject(error);
            }
        };
    }
}
