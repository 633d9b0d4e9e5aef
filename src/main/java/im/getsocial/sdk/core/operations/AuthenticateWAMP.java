package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Connects to the WAMP server, which signs the session's user in (or a new anonymous user) and
 * puts the app and the user in the Session before it succeeds.
 */
public class AuthenticateWAMP extends Operation {

    @Override
    public void execute() {
        GSWAMPClient.getInstance().connect(new WAMPConnectionListener(false) {
            @Override
            public void onSuccess() {
                callObserversOnSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                callObserversOnFailure();
            }
        });
    }
}
