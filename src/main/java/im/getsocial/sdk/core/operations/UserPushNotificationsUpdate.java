/*
 * Sends the user's current language code as a WAMP UPDATE to the push notification endpoint. Only
 * a 200 reply counts as success; any other code or a transport failure is reported as failure. It
 * is not queueable, and when the app or user is missing from the session it sends nothing and
 * notifies no observer.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.strings.Localisation;

import java.net.HttpURLConnection;

public class UserPushNotificationsUpdate extends Operation {

    public UserPushNotificationsUpdate() {
    }

    @Override
    public void execute() {
        final Session session = Session.getInstance();
        if (session.isAppInSession() && session.isUserInSession()) {
            final GetSocialCommunication communication = new GetSocialCommunication("users/pushnotifications");
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.UPDATE);

            final JsonObject jsonObject = new JsonObject();

            // Read fresh on each execute(); no token is included, only the language.
            final String language = Localisation.getUserLanguageCode();
            jsonObject.addProperty("language", language);

            communication.setRequestBody(jsonObject.toString());

            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(final Communication communication) {
                    // Only 200 counts as success, so a 201 or 204 reply is reported as failure.
                    if (communication.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        callObserversOnSuccess();
                    } else {
                        callObserversOnFailure();
                    }
                }

                @Override
                protected void onFailure(final Communication communication) {
                    callObserversOnFailure();
                }
            });

            runOnMain(communication);
        }
    }
}
