/*
 * Reads a page of 15 activities from one group feed of the app, and uses the recent group when no
 * name is given. The constructor URI-encodes a non-blank group name. execute builds a
 * communication whose URI is computed from the session's app entity and declares the app entity as
 * a session requirement. Without an anchor the body asks for limit [0, 15]; with one it asks for
 * 15 items before or after it. The parsed response is stored in activities before success is
 * reported, and parse or transport failures report failure.
 */
package im.getsocial.sdk.core.operations;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;

public class GetDiscussions extends Operation {

  private static final int COUNT = 15;

  public ResourceFactory<Activity> activities;
  private String anchorID;
  private boolean newer;
  private int totalCount;
  private String group;

  public GetDiscussions(String anchorID, boolean newer, int totalCount, String group) {
    this.anchorID = anchorID;
    this.newer = newer;
    this.totalCount = totalCount;
    // A null, empty or whitespace-only name falls back to recent; any other name is encoded, so
    // "my group" becomes "my%20group".
    if (group != null && !group.trim().isEmpty()) {
      this.group = Uri.encode(group);
    } else {
      this.group = "recent";
    }
  }

  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication() {
      @Override
      public String buildUri() {
        // The app entity is placed in the path through string concatenation, which uses its
        // toString(), while the group uses the value stored by the constructor.
        return "games/" + GetDiscussions.this.session.get(Session.Entity.Type.APP) + "/activities/" + GetDiscussions.this.group;
      }

      @Override
      protected void onMissingSessionRequirements(ArrayList<Session.Entity.Type> array) {
        // A missing APP session entity is handed to the GetSocial invalid-session handler.
        GetSocial.getInstance().onInvalidSession();
      }
    };
    communication.setWAMPRequest(true);
    communication.setSessionRequirements(new Session.Entity.Type[]{Session.Entity.Type.APP});
    communication.setOperation(GetSocialCommunication.Operation.READ);

    JsonObject jsonObject = new JsonObject();

    // The first page uses an [offset, count] limit pair; an anchored page uses afterID or
    // beforeID, picked by newer, with count 15.
    if (anchorID == null) {
      JsonArray array = new JsonArray();
      array.add(0);
      array.add(COUNT);
      jsonObject.add("limit", array);
    } else {
      jsonObject.addProperty(newer ? "afterID" : "beforeID", anchorID);
      jsonObject.addProperty("count", COUNT);
    }

    communication.setRequestBody(jsonObject.toString());


    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        try {
          activities = new ResourceFactory<>(Activity.class, communication.getResponseBodyAsJSONObject());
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
