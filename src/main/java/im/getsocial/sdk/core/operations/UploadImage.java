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

/**
 * Uploads an image for an activity, as UploadAvatar does for avatars. url is filled from the
 * server response; a transport failure queues it.
 */
public class UploadImage extends QueueableOperation {

    public volatile Bitmap bitmap;
    public volatile String url;

    @Override
    public int getOperationType() {
        return 5;
    }

    @Override
    public String serialize() throws SerialisingException {
        return Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    @Override
    public void deserialize(final String serializedData) throws ParsingException {
        final byte[] serializedBitmapBytes = Base64.decode(serializedData.getBytes(), Base64.NO_WRAP);
        bitmap = BitmapFactory.decodeByteArray(serializedBitmapBytes, 0, serializedBitmapBytes.length);
    }

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("uploadimage");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        final String base64String = Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 85);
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
