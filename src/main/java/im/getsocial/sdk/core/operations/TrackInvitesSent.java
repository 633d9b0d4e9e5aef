/*
 * Reports invites sent through a provider to the server as a queueable operation. serialize() and
 * deserialize() round-trip the provider, the invite id and the array of invited user ids as a flat
 * JSON object, so the operation can be stored in a queue and rebuilt later. execute() sends a WAMP
 * CREATE request with the id and the array. Any reply other than 200 or 201, and any transport
 * failure, calls queue() again so the send can be retried.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;

import java.net.HttpURLConnection;

public class TrackInvitesSent extends QueueableOperation {
    private static final String INVITE_USER_PROVIDER_IDS = "invite_user_provider_ids";
    public String provider;
    public String inviteId;
    public JsonArray inviteUserProviderIds;

    @Override
    public int getOperationType() {
        // Fixed type code for this class; UploadAvatar returns 6 and UserPushNotificationsCreate
        // returns 7, so the three codes differ.
        return 8;
    }

    @Override
    public String serialize() throws SerialisingException {
        final JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("provider", provider);
        jsonObject.addProperty("invite_id", inviteId);
        jsonObject.add(INVITE_USER_PROVIDER_IDS, inviteUserProviderIds);

        return jsonObject.toString();
    }

    @Override
    public void deserialize(final String serializedData) throws ParsingException {
        final JsonObject jsonObject = GsonHelper.parseToJsonObject(serializedData);

        // Expects the keys written by serialize(); a missing key makes get() return null, and the
        // call then throws NullPointerException rather than ParsingException.
        provider = jsonObject.get("provider").getAsString();
        inviteId = jsonObject.get("invite_id").getAsString();
        inviteUserProviderIds = jsonObject.getAsJsonArray(INVITE_USER_PROVIDER_IDS);
    }

    @Override
    public void execute() {

        // The provider is sent only in the path, for example "trackinvites/facebook". The body
        // carries just the invite id and the user id array.
        final GetSocialCommunication communication = new GetSocialCommunication("trackinvites/" + provider);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("invite_id", inviteId);
        jsonObject.add(INVITE_USER_PROVIDER_IDS, inviteUserProviderIds);

        communication.setRequestBody(jsonObject.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
                final int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                // Only 200 and 201 count as delivered. A 204 or any error code is queued again in
                // the same way as a failed connection.
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                    queue();
                }
            }

            @Override
            protected void onFailure(final Communication communication) {
                queue();
            }
        });

        runOnMain(communication);
    }
}
