/*
 * Uploads a bitmap as a base64 JPEG data URI over a WAMP CREATE request to getUploadUri() and
 * keeps the returned image URL in url. As a queueable operation it stores the bitmap for the queue
 * as base64 PNG and decodes it back in deserialize(). A transport failure re-queues the upload. A
 * completed reply that lacks data.imageURL fails without retry.
 */
package im.getsocial.sdk.core.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;

public class UploadAvatar extends QueueableOperation {

    /**
     * Both fields are volatile. url is written in the network callback and read by observers after
     * success.
     */
    public volatile Bitmap bitmap;
    public volatile String url;

    @Override
    public int getOperationType() {
        return 6;
    }

    @Override
    public String serialize() throws SerialisingException {
        // The queued copy is lossless PNG at quality 100, while the upload itself uses JPEG at 85,
        // so the two encodings differ.
        return Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    @Override
    public void deserialize(final String serializedData) throws ParsingException {
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image,
        // leaving bitmap null.
        final byte[] serializedBitmapBytes = Base64.decode(serializedData.getBytes(), Base64.NO_WRAP);
        bitmap = BitmapFactory.decodeByteArray(serializedBitmapBytes, 0, serializedBitmapBytes.length);
    }

    /**
     * The procedure the image goes to; UploadImage sends activity images elsewhere.
     */
    protected String getUploadUri() {
        return "uploadavatar";
    }

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication(getUploadUri());
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        final String base64String = Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 85); //uses jpeg with 85% quality
        // The body is built by concatenation. Base64 text needs no JSON escaping here because its
        // alphabet has no quotes or backslashes.
        communication.setRequestBody("{\"base64Image\":\"data:image/jpeg;base64," + base64String + "\"}");
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
                try {
                    //{"data":{"imageURL":"..."}}
                    url = communication.getResponseBodyAsJSONObject().getAsJsonObject("data").get("imageURL").getAsString();
                    callObserversOnSuccess();
                } catch (final Exception e) {
                    callObserversOnFailure();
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
