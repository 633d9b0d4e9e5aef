/*
 * Registers the device push token together with the user's language, as a queueable operation
 * whose JSON form holds the token and language. If the app or the user is not yet in session, it
 * queues itself instead of sending. Any reply other than 200 or 201, and any failure, queues it
 * again. Unlike its siblings it calls run() on the communication directly instead of runOnMain().
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.net.HttpURLConnection;

public class UserPushNotificationsCreate extends QueueableOperation {

    public String token;
    public String language;

    /**
     * Empty defaults mean serialize() writes strings, not JSON nulls, before a token is set.
     */
    public UserPushNotificationsCreate() {
        token = "";
        language = "";
    }

    @Override
    public int getOperationType() {
        return 7;
    }

    @Override
    public String serialize() throws SerialisingException {
        final JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("token", token);
        jsonObject.addProperty("language", language);

        return jsonObject.toString();
    }

    @Override
    public void deserialize(final String serializedData) throws ParsingException {
        final JsonObject jsonObject = GsonHelper.parseToJsonObject(serializedData);

        // Expects both keys written by serialize(); a missing one makes get() return null and
        // throws NullPointerException.
        token = jsonObject.get("token").getAsString();
        language = jsonObject.get("language").getAsString();
    }

    @Override
    public void execute() {
        final Session session = Session.getInstance();
        if (session.isAppInSession() && session.isUserInSession()) {
            final GetSocialCommunication communication = new GetSocialCommunication("users/pushnotifications");
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.CREATE);

            final JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("token", token);
            // The language is overwritten at send time from Localisation, so a restored value is
            // not what gets sent. The field then holds the sent value for a later serialize().
            language = Localisation.getUserLanguageCode();
            jsonObject.addProperty("language", language);

            communication.setRequestBody(jsonObject.toString());

            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(final Communication communication) {
                    // Reads getResponseCode(), where TrackInvitesSent checks getApiResponseCode().
                    if (communication.getResponseCode() != HttpURLConnection.HTTP_OK && communication.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                        queue();
                    }
                }

                @Override
                protected void onFailure(final Communication communication) {
                    queue();
                }
            });
            communication.run();
        } else {
            // Deferred until both the app and the user are in session.
            queue();
        }
    }
}
