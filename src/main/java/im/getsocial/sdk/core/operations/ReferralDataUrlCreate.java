/*
 * Creates a referral link on the server from a string map tagged with the provider and, when
 * available, the advertising ID, then stores the returned link in url. execute first requires an
 * app in session, then waits on AdvertisingIdClient, so all payload building and network work
 * happens inside the onReady callback. Observers hear of success only after url is set from a 201
 * response. Every other outcome is logged and reported as failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class ReferralDataUrlCreate extends Operation {

    /**
     * Caller-supplied key/value pairs; null is allowed and replaced by an empty map, and the
     * "$provider" and "$idfa" keys are overwritten during execute.
     */
    public Map<String, String> referralData;
    public String provider;

    /**
     * Output only: set when the server answers 201 with data.url, so read it from the success
     * callback.
     */
    public String url;

    @Override
    public void execute() {
        if (!session.isAppInSession()) {
            Log.w("No game found in session, referral data URL creation failed");
            callObserversOnFailure();
            return;
        }
        AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
            @Override
            public void onReady(AdvertisingIdClient.Info idfa) {
                // Must run before enrichReferralData, which writes into referralData without a
                // null check.
                ensureReferralData();
                enrichReferralData(idfa);
                GetSocialCommunication communication = new GetSocialCommunication("bundles");
                communication.setWAMPRequest(true);
                communication.setOperation(GetSocialCommunication.Operation.CREATE);
                JsonObject requestBody = GsonHelper.createJsonObjectFromGenericMap(referralData);
                communication.setRequestBody(requestBody.toString());
                communication.setObserver(new CommunicationObserver(false) {
                    @Override
                    protected void onComplete(Communication communication) {
                        final int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                        // Only 201 Created counts as success; any other code, 200 included, is
                        // reported as failure.
                        if (responseCode == HttpURLConnection.HTTP_CREATED) {
                            try {
                                final JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                                url = data.get("url").getAsString();
                                callObserversOnSuccess();
                            } catch (ParsingException | NullPointerException e) {
                                Log.w("Unable to create the referral data URL");
                                callObserversOnFailure();
                            }
                        } else {
                            Log.w("Bad response creating the referral data URL");
                            callObserversOnFailure();
                        }
                    }

                    @Override
                    protected void onFailure(Communication communication) {
                        Log.w("Fail to create referral data URL");
                        callObserversOnFailure();
                    }
                });
                runOnMain(communication);
            }
        });
    }

    /**
     * A caller-supplied map is kept, so the entries added afterwards also appear in that caller's
     * map.
     */
    private void ensureReferralData() {
        if (referralData == null) {
            referralData = new HashMap<>();
        }
    }

    private void enrichReferralData(AdvertisingIdClient.Info idfa) {
        // provider is stored exactly as set, including null.
        referralData.put("$provider", this.provider);
        if (idfa != null) {
            referralData.put("$idfa", idfa.getId());
        }
    }
}
