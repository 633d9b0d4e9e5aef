/*
 * Reads a page of the user's notifications with a single read request and parses the response into
 * a ResourceFactory of Notification. The constructor fixes the paging parameters, and execute
 * builds a JSON body from them, attaches an observer and hands the request to runOnMain. The
 * notifications field is filled only inside the completion callback, right before observers hear
 * of success. A parse error is logged and reported as a failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.util.Log;

public class GetNotifications extends Operation {
    public ResourceFactory<Notification> notifications;
    private String anchorID;
    private boolean newer;
    private int count;

    public GetNotifications(String anchorID, boolean newer, int count) {
        this.anchorID = anchorID;
        this.newer = newer;
        this.count = count;
    }

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("notifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        // Cache reads are turned off, so every call goes to the server rather than reusing a
        // stored response.
        communication.setUseCacheRead(false);

        JsonObject requestBody = new JsonObject();

        // Without an anchor the paging is offset-based: count 20 sends {"limit":[0,20]}, the first
        // 20 from the start. With an anchor, newer=true sends {"afterID":anchor,"count":20}, and
        // newer=false sends beforeID instead.
        if (anchorID == null) {
            JsonArray limitArray = new JsonArray();
            limitArray.add(0);
            limitArray.add(count);

            requestBody.add("limit", limitArray);
        } else {
            requestBody.addProperty(newer ? "afterID" : "beforeID", anchorID);
            requestBody.addProperty("count", count);
        }

        communication.setRequestBody(requestBody.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    notifications = new ResourceFactory<>(Notification.class, communication.getResponseBodyAsJSONObject());
                    callObserversOnSuccess();
                } catch (ParsingException e) {
                    Log.e(getClass().getSimpleName(), e, e.getMessage());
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
