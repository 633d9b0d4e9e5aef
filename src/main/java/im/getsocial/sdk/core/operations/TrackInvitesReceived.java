/*
 * Reports invite ids received through a provider with an UPDATE to trackinvites/<provider>. It
 * queues itself when no user is in session, when the status is neither 200 nor 201, or when the
 * request fails. Both provider and the id array are persisted, so a queued report replays with the
 * same ids.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;

import java.net.HttpURLConnection;

public class TrackInvitesReceived extends QueueableOperation
{
    /**
     * Sent as the "invite_ids" array; the same JsonArray instance is added both to the serialized
     * object and to the request body.
     */
    public JsonArray inviteIds;
    public String provider;

    @Override
    public int getOperationType() {
        return 9;
    }

    @Override
    public String serialize() throws SerialisingException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("provider", provider);
        jsonObject.add("invite_ids", inviteIds);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serializedData) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serializedData);
        provider = jsonObject.get("provider").getAsString();
        // Gson's getAsJsonArray returns null when "invite_ids" is absent, so a restored instance
        // can hold a null array.
        inviteIds = jsonObject.getAsJsonArray("invite_ids");
    }

    @Override
    public void execute() {
        // The communication is built before the user check, so provider is read into the path even
        // when the operation ends up queued.
        GetSocialCommunication getSocialCommunication = new GetSocialCommunication("trackinvites/" + provider);
        getSocialCommunication.setWAMPRequest(true);
        getSocialCommunication.setOperation(GetSocialCommunication.Operation.UPDATE);
        // Only the user is checked here; unlike most operations in this package, app presence is
        // not required.
        if (!Session.getInstance().isUserInSession()) {
            queue();
        } else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("invite_ids", inviteIds);
            getSocialCommunication.setRequestBody(jsonObject.toString());
            getSocialCommunication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(final Communication communication) {
                    final int apiResponseCode = ((GetSocialCommunication)communication).getApiResponseCode();
                    // A status other than 200 or 201 requeues the report.
                    if (apiResponseCode != HttpURLConnection.HTTP_OK && apiResponseCode != HttpURLConnection.HTTP_CREATED) {
                        queue();
                    }
                }

                @Override
                protected void onFailure(final Communication communication) {
                    queue();
                }
            });
            runOnMain(getSocialCommunication);
        }
    }
}
