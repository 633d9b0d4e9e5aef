/*
 * Posts a comment to a target as a WAMP create request on the activities resource, with an
 * optional image, button text, action and comma-separated tags. Any non-empty comment first goes
 * through the GetSocial user-generated-content hook. If the hook returns null, the operation sets
 * contentNotApproved and fails without sending anything. The optional fields are gathered into a
 * properties object, which is sent as a string next to owner, target and tags. Observers hear
 * success only on an HTTP 200 completion; any other code, a transport failure or an exception
 * while building the request reports failure.
 */
package im.getsocial.sdk.core.operations;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.Log;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

public class Discuss extends Operation {

  public String comment;
  public String target;
  public String image;
  public String buttonText;
  public String action;
  public String tags;
  /**
   * Becomes true only when the content hook returns null for the comment; every other failure
   * leaves it unchanged.
   */
  public boolean contentNotApproved = false;

  @Override
  public void execute() {
    try {
      JsonArray tagsJsonArray = new JsonArray();
      if (tags != null) {
        // Splitting on commas and trimming turns "a, b" into ["a","b"]; inner empty pieces
        // survive, so "a,,b" sends an empty tag and an empty tags string sends one empty tag.
        List<String> tagArray = Arrays.asList(tags.split(","));
        for (String tag : tagArray) {
          tagsJsonArray.add(tag.trim());
        }
      }

      GetSocialCommunication communication = new GetSocialCommunication("activities");
      communication.setWAMPRequest(true);
      communication.setOperation(GetSocialCommunication.Operation.CREATE);

      JsonObject jsonObject = new JsonObject();
      JsonObject properties = new JsonObject();

      if (image != null) {
        JsonArray imageList = new JsonArray();
        imageList.add(image);
        properties.add("image_list", imageList);
      }
      if (buttonText != null) {
        properties.addProperty("button_text", buttonText);
      }
      if (action != null) {
        properties.addProperty("action", action);
      }

      String text = null;

      if (comment != null && !comment.isEmpty()) {
        // Content type 1 when posting to the app's own feed, 2 otherwise
        final int contentType = TextUtils.equals(target, session.get(Session.Entity.Type.APP).getGuid()) ? 1 : 2;
        // The string the hook returns, which may differ from the input, is the text that gets
        // posted.
        text = GetSocial.getInstance().onUserGeneratedContentIntent(contentType, comment);
        if (text == null) {
          contentNotApproved = true;
          callObserversOnFailure();
          return;
        }
      }

      // Text is still null when the comment was null or empty, so no text property is sent.
      if (text != null) {
        properties.addProperty("text", text);
      }

      // Properties are embedded as a JSON string, not as a nested object, so the server receives
      // escaped JSON in this field.
      jsonObject.addProperty("properties", properties.toString());
      jsonObject.addProperty("owner", Session.getInstance().get(Session.Entity.Type.USER).toString());
      jsonObject.addProperty("target", target);
      jsonObject.add("tags", tagsJsonArray);

      communication.setRequestBody(jsonObject.toString());

      // A non-200 completion is passed to onFailure, so both failure routes notify observers the
      // same way.
      communication.setObserver(new CommunicationObserver(false) {
        @Override
        protected void onComplete(Communication communication) {
          if (communication.getResponseCode() == HttpURLConnection.HTTP_OK) {
            callObserversOnSuccess();
          } else {
            this.onFailure(communication);
          }
        }

        @Override
        protected void onFailure(Communication communication) {
          callObserversOnFailure();
        }
      });
      this.runOnMain(communication);
    } catch (final Exception exc) {
      // An exception while building the request is logged and reported as a failure.
      Log.e(exc, "");
      callObserversOnFailure();
    }
  }
}
