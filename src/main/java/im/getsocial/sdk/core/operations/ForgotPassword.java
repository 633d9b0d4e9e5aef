/*
 * Asks for a password reset for an email with a WAMP create request on resetpassword. The result
 * is judged by the responseCode field inside the parsed body, not by the transport status. Only
 * 201 counts as success; any other code, a ParsingException or a transport failure notifies
 * failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

import java.net.HttpURLConnection;

public class ForgotPassword extends Operation {

  public String email;

  @Override
  public void execute() {

    GetSocialCommunication communication = new GetSocialCommunication("resetpassword");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.CREATE);

    JsonObject requestBody = new JsonObject();
    requestBody.addProperty("email", email);
    communication.setRequestBody(requestBody.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        try {
          JsonObject jsonObject = communication.getResponseBodyAsJSONObject();
          int code = jsonObject.get("responseCode").getAsInt();
          // 201 Created is the success code here, where several sibling operations accept 200.
          if (code == HttpURLConnection.HTTP_CREATED) {
            callObserversOnSuccess();
          } else {
            callObserversOnFailure();
          }
        } catch (ParsingException e) {
          // The parse error is printed and then treated like any other failed reset.
          e.printStackTrace();
          callObserversOnFailure();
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
