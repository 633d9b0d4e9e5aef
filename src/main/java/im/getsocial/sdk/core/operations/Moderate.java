/*
 * Passes user-generated text through the content-intent callback and, for chat types whose
 * moderation switch is on, through a server moderation request, leaving the final text in
 * approvedContent. contentType and text must be set before execute. A null or empty callback
 * result fails immediately. Every other path ends in success, except a server reply with status OK
 * and empty text. If the request fails, returns another status or cannot be parsed, the filtered
 * text is approved unchanged.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

import java.net.HttpURLConnection;

public class Moderate extends Operation {

    /**
     * Shared switches, created lazily. Both fields default to false, so nothing is sent for
     * moderation until something in the package sets them.
     */
    private static Config config;

    public String text;
    public int contentType;
    public String approvedContent;

    public static Config getConfig() {
        if (Moderate.config == null) {
            Moderate.config = new Config();
        }
        return Moderate.config;
    }

    @Override
    public void execute() {
        // Whatever this callback returns is the text that gets moderated and approved; null or
        // empty stops the operation just below.
        String filteredContent = GetSocial.getInstance().onUserGeneratedContentIntent(contentType, text);

        if (filteredContent == null || filteredContent.isEmpty()) {
            callObserversOnFailure();
            return;
        }

        boolean needsModeration = false;

        // 3: private chat, 5: public chat
        switch (contentType) {
            case 3:
                needsModeration = getConfig().moderatePrivateChat;
                break;
            case 5:
                needsModeration = getConfig().moderatePublicChat;
                break;
            default:
                needsModeration = false;
        }

        // Example: contentType 5 with moderatePublicChat true sends {"text":filtered,"type":5}.
        // contentType 4 skips the request and approves the filtered text directly.
        if (needsModeration) {
            final GetSocialCommunication getSocialCommunication = new GetSocialCommunication("moderate");
            getSocialCommunication.setWAMPRequest(true);
            getSocialCommunication.setOperation(GetSocialCommunication.Operation.READ);

            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("text", filteredContent);
            requestBody.addProperty("type", contentType);
            getSocialCommunication.setRequestBody(requestBody.toString());

            getSocialCommunication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    try {
                        JsonObject responseJson = communication.getResponseBodyAsJSONObject();
                        // The status is read from a responseCode field in the JSON body, not from
                        // the transport. If the field is missing, the call throws into the catch,
                        // which approves the filtered text.
                        int responseCode = responseJson.get("responseCode").getAsInt();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            approvedContent = responseJson.getAsJsonObject("data").get("text").getAsString();
                            // An OK reply with empty text is the only way the server can reject
                            // content here.
                            if (!approvedContent.isEmpty()) {
                                callObserversOnSuccess();
                            } else {
                                callObserversOnFailure();
                            }
                        } else {
                            approvedContent = filteredContent;
                            callObserversOnSuccess();
                        }
                    } catch (Exception e) {
                        approvedContent = filteredContent;
                        callObserversOnSuccess();
                    }
                }

                @Override
                protected void onFailure(Communication communication) {
                    approvedContent = filteredContent;
                    callObserversOnSuccess();
                }
            });

            runOnMain(getSocialCommunication);
        } else {
            approvedContent = filteredContent;
            callObserversOnSuccess();
        }
    }

    static class Config {
        protected boolean moderatePrivateChat = false;
        protected boolean moderatePublicChat = false;
    }
}
