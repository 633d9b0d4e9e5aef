/*
 * Sends one like-or-unlike request for an activity and reports only whether it worked. execute
 * builds the request path from id, marks the request as WAMP, picks the verb from liked, and
 * passes the communication's success or failure on to this operation's observers. No reply data is
 * read.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Flips the like of the activity id, based on the state passed in liked.
 */
public class ToggleLike extends Operation
{
    /**
     * Both fields are read only inside execute, so they must be set before it runs. When liked is
     * true, the next call removes the like.
     */
    public String id;
    public boolean liked;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("activities/" + id + "/likes");
        communication.setWAMPRequest(true);
        // Not liked means create a like, and already liked means delete it.
        communication.setOperation(!liked ? GetSocialCommunication.Operation.CREATE : GetSocialCommunication.Operation.DELETE);
        communication.setRequestBody(new JsonObject().toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                // GetSocialCommunication already turned a body code outside 200-399 into a failure.
                callObserversOnSuccess();
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
