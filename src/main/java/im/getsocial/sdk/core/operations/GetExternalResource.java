/*
 * Builds a BasicCommunication for the given method, URL and optional body, runs it on the current
 * thread, and saves the response bytes when the status is 200. The outcome goes to the operation's
 * observer from the communication's callbacks.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.BasicCommunication;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

import java.net.HttpURLConnection;

/**
 * Fetches a resource by plain HTTP, such as a configuration file, and keeps its body. Only a 200
 * counts as success.
 */
public class GetExternalResource extends Operation {

    private final Communication.Method method;
    private final String url;
    private final String requestBody;
    /**
     * Stays null until a 200 arrives, so readers must check for null after a failure.
     */
    private byte[] responseBody;

    public GetExternalResource(Communication.Method method, String url, String requestBody) {
        this.method = method;
        this.url = url;
        this.requestBody = requestBody;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    @Override
    public void execute() {
        final BasicCommunication communication = new BasicCommunication(url);
        // Set after construction, so GET keeps caching on and any other method turns it off.
        communication.setMethod(method);
        // A null body is left unset rather than sent as empty.
        if (requestBody != null) {
            communication.setRequestBody(requestBody);
        }
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                // Any other status, such as 204 or 304, counts as failure even though the request
                // itself finished.
                if (communication.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Saved before observers are called, so onSuccess can read it through
                    // getResponseBody.
                    responseBody = communication.getResponseBody();
                    callObserversOnSuccess();
                } else {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        // Like GetImage, the request runs on the operation's thread.
        communication.run();
    }
}
