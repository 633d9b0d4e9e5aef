/*
 * Posts a connect on the main looper and turns the client's connection result into the operation's
 * success or failure. execute returns at once and the outcome comes later through the listener.
 */
package im.getsocial.sdk.core.operations;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Connects to the WAMP server, which signs the session's user in (or a new anonymous user) and
 * puts the app and the user in the Session before it succeeds.
 */
public class AuthenticateWAMP extends Operation {

    /**
     * Connects on the main thread, where the requests use the WAMP client too, since the client is
     * not synchronised.
     */
    @Override
    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The false flag is passed to the client, which decides the thread that runs these
                // callbacks, so observers see them on that thread unless they asked for the main
                // thread.
                GSWAMPClient.getInstance().connect(new WAMPConnectionListener(false) {
                    @Override
                    public void onSuccess() {
                        // Reported only after the client says the connection and its
                        // authentication succeeded.
                        callObserversOnSuccess();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        callObserversOnFailure();
                    }
                });
            }
        });
    }
}
