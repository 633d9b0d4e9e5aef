/*
 * Fetches the IDs of the external auth providers linked to a user for the current app. If no user
 * ID is set, the session's user is used, and the operation fails at once when no user is in
 * session. The session is locked under the name GetExternalIds during setup and unlocked in a
 * finally block, so the lock is released on the early return and on exceptions. The observer
 * converts each entry of the response's data object into a provider-to-ID pair.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

import java.util.HashMap;
import java.util.Map;

public class GetExternalIds extends Operation {

  public String getSocialUserId;
  public Map<String, String> externalIds;

  @Override
  public void execute() {
    session.lock("GetExternalIds");

    try {
      // The session user's guid is written back into the field, so a later execute on the same
      // instance reuses that user.
      if (getSocialUserId == null) {
        if (!session.isUserInSession()) {
          callObserversOnFailure();
          return;
        }
        getSocialUserId = session.get(Session.Entity.Type.USER).getGuid();
      }

      GetSocialCommunication getSocialCommunication = new GetSocialCommunication("users/" + getSocialUserId + "/games/" + session.get(Session.Entity.Type.APP).getGuid() + "/authproviders");
      getSocialCommunication.setWAMPRequest(true);
      getSocialCommunication.setObserver(new CommunicationObserver(false) {
        @Override
        protected void onComplete(Communication communication) {
          try {
            // The map is built locally and assigned only after the loop finishes, so externalIds
            // never holds a partly filled result.
            Map<String, String> externalIds = new HashMap<>();
            JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");

            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
              String externalIdProvider = entry.getKey();
              // An object value makes getAsString throw, and that exception is not a
              // ParsingException.
              externalIds.put(externalIdProvider, entry.getValue().getAsString());
            }
            GetExternalIds.this.externalIds = externalIds;
            GetExternalIds.this.callObserversOnSuccess();
          } catch (ParsingException e) {
            GetExternalIds.this.callObserversOnFailure();
          }
        }

        @Override
        protected void onFailure(Communication communication) {
          callObserversOnFailure();
        }
      });

      this.runOnMain(getSocialCommunication);

    } finally {
      session.unlock("GetExternalIds");
    }
  }
}
