/*
 * Looks up the user guid linked to an external provider ID, preferring a cached response. The
 * result is read from the responseCode field in the body. Code 200 stores data.guid_user in guid;
 * 404 also counts as success but sets guid to null. Any other code, a parse error or a transport
 * failure notifies failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

import java.net.HttpURLConnection;

public class GetGuid extends Operation {

  public String provider;
  public String id;
  public String guid;

  @Override
  public void execute() {
    GetSocialCommunication getSocialCommunication = new GetSocialCommunication("users/authprovider/" + provider + "/" + id);
    getSocialCommunication.setWAMPRequest(true);
    getSocialCommunication.setOperation(GetSocialCommunication.Operation.READ);
    // Because the cache is preferred, repeated lookups of the same provider and ID may be answered
    // without a network round trip.
    getSocialCommunication.setPreferCache(true);

    getSocialCommunication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        try {
          JsonObject jsonObject = communication.getResponseBodyAsJSONObject();
          int responseCode = jsonObject.get("responseCode").getAsInt();
          if (responseCode == HttpURLConnection.HTTP_OK) {
            guid = jsonObject.getAsJsonObject("data").get("guid_user").getAsString();
            callObserversOnSuccess();
          } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // A null guid after a success callback means that no user is linked to this provider
            // ID.
            guid = null;
            callObserversOnSuccess();
          } else {
            callObserversOnFailure();
          }
        } catch (ParsingException e) {
          callObserversOnFailure();
        }
      }

      @Override
      protected void onFailure(Communication communication) {
        callObserversOnFailure();
      }
    });

    runOnMain(getSocialCommunication);
  }
}
