/*
 * Follows or unfollows an entity by sending CREATE or DELETE to "following", chosen from the
 * current state in isFollowed. Observers get success only when the "responseCode" field of the
 * JSON response body is 200 or 201. Every other outcome, including a body that cannot be read, is
 * reported as failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.Log;

import java.net.HttpURLConnection;

public class ToggleFollow extends Operation
{
    public String entity;
    /**
     * Holds the current state, not the desired one: false sends CREATE to follow, and true sends
     * DELETE to unfollow.
     */
    public boolean isFollowed;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("following");
        communication.setWAMPRequest(true);
        communication.setOperation(!isFollowed ? GetSocialCommunication.Operation.CREATE : GetSocialCommunication.Operation.DELETE);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("entity", entity);
        communication.setRequestBody(jsonObject.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    // The status is read from the body's "responseCode" field, not from
                    // getApiResponseCode as most operations here do.
                    final int code = communication.getResponseBodyAsJSONObject().get("responseCode").getAsInt();
                    if ((code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED)) {
                        callObserversOnSuccess();
                    } else {
                        callObserversOnFailure();
                    }
                } catch (ParsingException | NullPointerException e) {
                    // A body without "responseCode" throws NullPointerException here; it is logged
                    // and reported as failure.
                    Log.e(e, e.getMessage());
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
