// Stand-in for the Gson fork of jawampa's WampClientBuilder (that fork is not served): wraps
// ws.wamp.jawampa.WampClientBuilder and hands it the shim's connector provider through an adapter.
package thirdparty.wamp.jawampa;

import thirdparty.wamp.jawampa.connection.IWampConnectorProvider;
import thirdparty.wamp.jawampa.internal.CoreProviderAdapter;

/**
 * Builds a WampClient that speaks JSON only (jawampa-core defaults otherwise: no reconnects,
 * closed on errors).
 */
public class WampClientBuilder {

    private final ws.wamp.jawampa.WampClientBuilder core = new ws.wamp.jawampa.WampClientBuilder();

    public WampClientBuilder withConnectorProvider(IWampConnectorProvider provider) {
        core.withConnectorProvider(new CoreProviderAdapter(provider));
        return this;
    }

    public WampClientBuilder withUri(String uri) {
        core.withUri(uri);
        return this;
    }

    public WampClientBuilder withRealm(String realm) {
        core.withRealm(realm);
        return this;
    }

    public WampClient build() throws Exception {
        core.withSerializations(new ws.wamp.jawampa.WampSerialization[] { ws.wamp.jawampa.WampSerialization.Json });
        return new WampClient(core.build());
    }
}
