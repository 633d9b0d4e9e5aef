/*
 * Resolves a referral token into its referral data by sending an UPDATE to bundles/<token>. It
 * then hands the collected data to GetSocial's onReferralDataReceivedIntent. Without an app in
 * session it queues itself instead of failing. Only token survives serialize and deserialize, so a
 * restored instance starts with an empty referralData list. TrackInstall creates and runs this
 * operation when an install response carries a non-empty token.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReferralDataUrlUpdate extends QueueableOperation
{
    /**
     * Becomes the path segment of the request; set it before execute or let deserialize restore
     * it.
     */
    public String token;

    /**
     * Grows by one map per successful response, and the whole list is passed each time, so running
     * one instance twice delivers both entries.
     */
    public List<Map<String, String>> referralData = new ArrayList<>();

    @Override
    public int getOperationType() {
        // Queue type code; it differs from the codes of the other queueable operations here (3, 4,
        // 9, 10, 11).
        return 12;
    }

    @Override
    public String serialize() throws SerialisingException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", token);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serializedData) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parse(serializedData).getAsJsonObject();
        // Expects a "token" key; if it is absent, get returns null and the call throws
        // NullPointerException rather than ParsingException.
        token = jsonObject.get("token").getAsString();
    }

    @Override
    public void execute() {
        if (!session.isAppInSession()) {
            Log.i("No game found in session, referral data token update queued");
            queue();
            return;
        }

        // No request body is set; the token in the path alone identifies the bundle.
        GetSocialCommunication communication = new GetSocialCommunication("bundles/" + this.token);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                // Only 200 is accepted here, whereas creating a link in ReferralDataUrlCreate
                // needs 201.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                        // The data object is flattened into a map and appended before the
                        // callback, so the listener already sees the new entry.
                        referralData.add(Utilities.jsonObjectToMap(data));
                        GetSocial.getInstance().onReferralDataReceivedIntent(referralData);

                        callObserversOnSuccess();
                    } catch (ParsingException | NullPointerException e) {
                        Log.w("Unable to update the referral data token state");
                        callObserversOnFailure();
                    }
                } else {
                    Log.w("Bad response updating the referral data token state");
                    callObserversOnFailure();
                }
            }
            @Override
            protected void onFailure(Communication communication) {
                Log.w("Fail to update the referral data token state");
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
