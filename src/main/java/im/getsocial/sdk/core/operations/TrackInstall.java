/*
 * Reports an app install with its referrer and device information to "trackinstalls". If the
 * response carries a non-empty referral token, it starts a ReferralDataUrlUpdate through
 * OperationHandler to resolve that token. It queues itself when no app is in session, when the
 * status is neither 200 nor 201, or when the request fails. A parse error after a 200 or 201 is
 * only logged. Only referrer is persisted, and the game entity and device fields are read again
 * each time it runs.
 */
package im.getsocial.sdk.core.operations;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

import java.net.HttpURLConnection;

public class TrackInstall extends QueueableOperation
{
    /**
     * The install referrer; it is the only field kept when the operation is queued, and it is sent
     * under "referrer".
     */
    public String referrer;

    @Override
    public int getOperationType() {
        return 10;
    }

    @Override
    public String serialize() throws SerialisingException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("referrer", referrer);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serializedData) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serializedData);
        // A missing or JSON-null "referrer" key fails here with an exception rather than leaving
        // referrer null.
        referrer = jsonObject.get("referrer").getAsString();
    }

    @Override
    public void execute() {
        Session session = Session.getInstance();
        if (session.isAppInSession()) {
            final GetSocialCommunication getSocialCommunication = new GetSocialCommunication("trackinstalls");
            getSocialCommunication.setWAMPRequest(true);
            getSocialCommunication.setOperation(GetSocialCommunication.Operation.CREATE);
            GetSocial.getInstance();
            Context context = GetSocial.getApplicationContext();
            JsonObject jsonObject = new JsonObject();
            // The game entity is added through its toString form under "guid_game".
            jsonObject.addProperty("guid_game", session.get(Session.Entity.Type.APP).toString());
            jsonObject.addProperty("referrer", referrer);
            // SystemInfo merges device fields into the same object, so the body holds guid_game,
            // referrer and those fields together.
            SystemInfo.mergeIntoJSONObject(context, jsonObject);
            getSocialCommunication.setRequestBody(jsonObject.toString());
            getSocialCommunication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(final Communication communication) {
                    try {
                        final int apiResponseCode = ((GetSocialCommunication)communication).getApiResponseCode();
                        // 200 and 201 both count as accepted; any other status requeues the
                        // install.
                        if (apiResponseCode == HttpURLConnection.HTTP_OK || apiResponseCode == HttpURLConnection.HTTP_CREATED) {
                            String token = communication
                                    .getResponseBodyAsJSONObject()
                                    .getAsJsonObject("data")
                                    .get("token")
                                    .getAsString();
                            // An empty or absent token means there is no referral data to resolve,
                            // and nothing further runs.
                            if (!TextUtils.isEmpty(token)) {
                                ReferralDataUrlUpdate referralDataUrlUpdate = new ReferralDataUrlUpdate();
                                referralDataUrlUpdate.token = token;
                                // The update runs as a separate operation; its success or failure
                                // does not change this operation's outcome.
                                OperationHandler.getInstance().execute(referralDataUrlUpdate);
                            }
                        } else {
                            queue();
                        }
                    } catch (ParsingException | NullPointerException | ClassCastException e) {
                        // A malformed accepted response is logged but neither requeued nor
                        // reported to observers.
                        Log.e(e, e.getMessage());
                    }
                }
                @Override
                protected void onFailure(final Communication communication) {
                    queue();
                }
            });
            runOnMain(getSocialCommunication);
        } else {
            queue();
        }
    }
}
