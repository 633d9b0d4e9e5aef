/*
 * Sends a string payload to the app's saves endpoint, optionally under a specific save id. It
 * queues itself when the app or the user is missing from the session, or when the request fails.
 * Both id and data are written by serialize and read back by deserialize, so a queued save replays
 * with the same content and target.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;

public class Save extends QueueableOperation
{
    /**
     * An empty id means no id segment in the path; any non-empty value is appended after
     * "/saves/".
     */
    public String id = "";
    public String data = "";

    @Override
    public int getOperationType() {
        // Type code for the queue.
        return 4;
    }

    @Override
    public String serialize() throws SerialisingException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("data", data);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serializedData) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serializedData);
        id = jsonObject.get("id").getAsString();
        // Both keys must be present; a missing one makes get return null and the chained
        // getAsString throws NullPointerException.
        data = jsonObject.get("data").getAsString();
    }

    @Override
    public void execute() {
        // Uses Session.getInstance() here rather than the inherited session field.
        Session session = Session.getInstance();
        // Both an app and a user are required; if either is missing, the save waits in the queue.
        if (!session.isAppInSession() || !session.isUserInSession()) {
            queue();
            return;
        }
        // For id "" the path is "games/<app>/saves", and for id "slot1" it is
        // "games/<app>/saves/slot1", where <app> is the string form of the app entity.
        GetSocialCommunication communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.APP) + "/saves" + (id.length() > 0 ? "/" + id : ""));
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        JsonObject jsonObject = new JsonObject();
        // Only data goes into the body; id travels in the path.
        jsonObject.addProperty("data", data);
        communication.setRequestBody(jsonObject.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
            }

            @Override
            protected void onFailure(final Communication communication) {
                // A failed request puts the save back in the queue instead of notifying observers.
                queue();
            }
        });
        runOnMain(communication);
    }

}
