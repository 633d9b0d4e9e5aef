/*
 * Sends a push notification request for a list of user guids, with a message and a dialog id, as a
 * create operation. The fields default to an empty list and empty strings, so an unset field is
 * sent as [] or "" rather than null. Success needs both a completed request and an API response
 * code of 201 Created. Any other code is reported as a failure even though the request itself
 * completed.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class PushNotifications extends Operation {

    public List<String> users = new ArrayList<>(0);
    public String message = "";
    public String dialogId = "";

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("pushnotifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        JsonArray guidUsers = new JsonArray();
        for (String guidUser : users) {
            guidUsers.add(guidUser);
        }

        JsonObject params = new JsonObject();
        params.add("guid_users", guidUsers);
        params.addProperty("message", message);
        params.addProperty("dialog_id", dialogId);

        communication.setRequestBody(params.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                // The cast relies on the callback receiving the same communication type that was
                // sent.
                if (((GetSocialCommunication) communication).getApiResponseCode() == HttpURLConnection.HTTP_CREATED) {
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

        runOnMain(communication);
    }
}
