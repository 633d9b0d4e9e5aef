/*
 * Sends a prepared analytics payload to the "analytics" endpoint and queues itself again when the
 * request fails. The body string is stored and restored verbatim, so serialize and deserialize
 * just pass requestBody through.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;

public class TrackEvent extends QueueableOperation
{
    /**
     * A body that is already serialized; this class neither inspects nor validates it.
     */
    public String requestBody;

    @Override
    public int getOperationType() {
        return 11;
    }

    @Override
    public String serialize() throws SerialisingException {
        return requestBody;
    }

    @Override
    public void deserialize(String serializedData) throws ParsingException {
        requestBody = serializedData;
    }

    @Override
    public void execute() {
        // No session check is made, so the request is sent whatever the app or user state is.
        GetSocialCommunication communication = new GetSocialCommunication("analytics");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        communication.setRequestBody(requestBody);
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
                callObserversOnSuccess();
            }
            @Override
            protected void onFailure(final Communication communication) {
                // On failure the same body is requeued instead of observers being notified.
                queue();
            }
        });
        runOnMain(communication);
    }
}
