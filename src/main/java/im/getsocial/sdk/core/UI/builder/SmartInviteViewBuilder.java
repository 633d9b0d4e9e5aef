package im.getsocial.sdk.core.UI.builder;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.SmartInvite;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Builds the Smart Invite view. The source is fixed by construct and is not serialised.
 */
public class SmartInviteViewBuilder extends ViewBuilder {
    private static final String TAG = "SmartInviteViewBuilder";

    private String subject;
    private String text;
    private String imageUriString;
    private Map<String, String> referralData;
    private PluginUtils.Source source;

    /**
     * Creates builder instance to construct Smart Invite view.
     *
     * @return builder instance to be used to construct the view
     */
    public static SmartInviteViewBuilder construct(PluginUtils.Source source) {
        final SmartInviteViewBuilder smartInviteViewBuilder = new SmartInviteViewBuilder();
        smartInviteViewBuilder.source = source;
        return smartInviteViewBuilder;
    }

    protected SmartInviteViewBuilder() {
    }

    /**
     * Sets the subject of Smart Invite view
     *
     * @param subject subject of Smart Invite
     * @return same builder instance to have chain of calls
     */
    public SmartInviteViewBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Sets pre-filled text for Smart Invite view
     *
     * @param text text to be used as message in Smart Invite
     * @return same builder instance to have chain of calls
     */
    public SmartInviteViewBuilder setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Sets image url for Smart Invite view
     *
     * @param imageUrl string representing url of image
     * @return same builder instance to have chain of calls
     */
    public SmartInviteViewBuilder setImageUrl(String imageUrl) {
        this.imageUriString = imageUrl;
        return this;
    }

    /**
     * Sets custom properties to be passed with referral data
     *
     * @param referralProperties custom properties to be passed with referral data
     * @return same builder instance to have chain of calls
     */
    public SmartInviteViewBuilder setReferralData(Map<String, String> referralProperties) {
        this.referralData = referralProperties;
        return this;
    }

    /**
     * Sets title for Smart Invite view.
     * In case, no title was set, default one will be used
     *
     * @param title text to be used as title of Smart Invite view
     * @return same builder instance to have chain of calls
     */
    public SmartInviteViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject json) throws SerialisingException {
        super.onSerialize(json);
        // Null subject, text or image are written as JSON null, while null referralData is left
        // out.
        json.addProperty("subject", subject);
        json.addProperty("text", text);
        json.addProperty("image", imageUriString);
        if (referralData != null) {
            json.add("referralData", Utilities.mapToJsonObject(referralData));
        }
    }

    @Override
    public void onDeserialize(JsonObject json) {
        super.onDeserialize(json);
        // The source is not stored in the JSON, so a deserialised builder always reports
        // Developer, whatever source it was constructed with.
        source = PluginUtils.Source.Developer;
        subject = GsonHelper.asString(json.get("subject"), null);
        text = GsonHelper.asString(json.get("text"), null);
        imageUriString = GsonHelper.asString(json.get("image"), null);
        // Without the key, referralData keeps its previous value instead of being reset.
        if (json.has("referralData")) {
            referralData = Utilities.jsonObjectToMap(json.getAsJsonObject("referralData"));
        }
    }

    @Override
    protected boolean needsAuthenticatedUser() {
        // Smart Invite can be shown without an authenticated user.
        return false;
    }

    @Override
    protected void getContentView(Context context, OnContentViewListener onContentViewListener) {
        Bitmap image = null;

        // The image is read and decoded on the calling thread through the content resolver. An
        // IOException, including a missing file, is logged and the invite is shown without an
        // image. An undecodable stream also leaves image null.
        if (imageUriString != null) {
            final ContentResolver contentResolver = context.getContentResolver();

            InputStream is = null;
            try {
                is = contentResolver.openInputStream(Uri.parse(imageUriString));
                image = BitmapFactory.decodeStream(is);
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not load the selected image - " + e.toString());
            }
        }

        SmartInvite inviteContent = new SmartInvite(context, subject, text, image, referralData, source);
        if (getTitle() != null) {
            inviteContent.setTitle(getTitle());
        }
        // Unlike the other builders, no action listener is consulted here, so the view is always
        // delivered.
        onContentViewListener.onContentView(inviteContent);
    }
}
