/*
 * Sets a notification's status with an UPDATE to notifications/<id>/basic. On success it passes
 * the returned unread count and timestamp to UnreadNotificationsCountMonitor and then notifies
 * observers. Every error path in onComplete is routed into the observer's own onFailure, so
 * failures reach observers through callObserversOnFailure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

import java.net.HttpURLConnection;

public class ToggleRead extends Operation
{
    public String id;
    /**
     * Sent unchanged as the "status" value of the body.
     */
    public String status;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("notifications/" + id + "/basic");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("status", status);
        communication.setRequestBody(jsonObject.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    final int apiResponseCode = ((GetSocialCommunication)communication).getApiResponseCode();
                    // Any status other than 200 or 201 goes straight to onFailure without parsing
                    // the body.
                    if (apiResponseCode != HttpURLConnection.HTTP_OK && apiResponseCode != HttpURLConnection.HTTP_CREATED) {
                        // This is the anonymous observer's own onFailure below, which calls
                        // callObserversOnFailure.
                        onFailure(communication);
                    } else {
                        JsonObject response = communication
                                .getResponseBodyAsJSONObject()
                                .getAsJsonObject("data");
                        // "unc" and "ts" are read as long; the count is narrowed with an int cast
                        // for setNumber, so a value above Integer.MAX_VALUE wraps.
                        long counter = response.get("unc").getAsLong();
                        long timestamp = response.get("ts").getAsLong();
                        UnreadNotificationsCountMonitor.getInstance().setNumber((int)counter, timestamp);
                        callObserversOnSuccess();
                    }
                } catch (ParsingException|ClassCastException|NullPointerException e) {
                    // ClassCastException covers the cast to GetSocialCommunication, and
                    // NullPointerException covers a missing "data", "unc" or "ts".
                    onFailure(communication);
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
