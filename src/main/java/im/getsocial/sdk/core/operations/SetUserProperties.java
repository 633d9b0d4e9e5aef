/*
 * Writes the given properties to the current user's basic record with an UPDATE and passes the
 * outcome to observers. No session check is made before the user entity's guid is read, and
 * properties must be set before execute because toString is called on it.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class SetUserProperties extends Operation
{
    public JsonObject properties;

    @Override
    public void execute() {

        GetSocialCommunication communication = new GetSocialCommunication("users/" + session.get(Session.Entity.Type.USER).getGuid() + "/basic");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);
        JsonObject jsonObject = new JsonObject();
        // properties is added as a string, so the body carries escaped JSON text, for example
        // {"properties":"{\"a\":1}"}, not a nested object.
        jsonObject.addProperty("properties", properties.toString());
        communication.setRequestBody(jsonObject.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
                callObserversOnSuccess();
            }
            @Override
            protected void onFailure(final Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
