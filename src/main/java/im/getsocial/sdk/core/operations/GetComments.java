/*
 * Reads a page of up to five comments on a target with a WAMP read on activities. The page is
 * either the first one or one relative to an anchor ID. The constructor fixes target, anchor and
 * direction. On HTTP 200, execute parses the response into comments and reverses the server's
 * order. Parse errors, non-200 codes and transport failures all notify failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

import java.net.HttpURLConnection;

public class GetComments extends Operation {

  private static final int COUNT = 5;

  public ResourceFactory<Activity> comments;
  private String anchorID;
  private boolean newer;
  private String targetID;
  public Communication communication;

  public GetComments(String targetID, String anchorID, boolean newer) {
    this.targetID = targetID;
    this.newer = newer;
    this.anchorID = anchorID;
  }

  @Override
  public void execute() {

    GetSocialCommunication communication = new GetSocialCommunication("activities");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.READ);

    JsonObject jsonObject = new JsonObject();

    // With no anchor the body is {"limit":5}; with anchor "x" and newer false it becomes
    // {"beforeID":"x","count":5}, and with newer true the key is afterID.
    if (anchorID == null) {
      jsonObject.addProperty("limit", COUNT);
    } else {
      jsonObject.addProperty(newer ? "afterID" : "beforeID", anchorID);
      jsonObject.addProperty("count", COUNT);
    }

    jsonObject.addProperty("target", targetID);
    communication.setRequestBody(jsonObject.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        if (communication.getResponseCode() == HttpURLConnection.HTTP_OK) {
          try {
            JsonObject jsonObject = communication.getResponseBodyAsJSONObject();
            comments = new ResourceFactory<>(Activity.class, jsonObject);
            // The list is reversed in place, so comments holds the items in the opposite order to
            // the response.
            comments.reverse();

            callObserversOnSuccess();
          } catch (ParsingException e) {
            Log.e(getClass().getSimpleName(), e, e.getMessage());
            callObserversOnFailure();
          }
        } else {
          // A non-200 code goes through the same failure path as a transport error.
          this.onFailure(communication);
        }
      }

      @Override
      protected void onFailure(Communication communication) {
        callObserversOnFailure();
      }
    });

    this.runOnMain(communication);
  }
}
