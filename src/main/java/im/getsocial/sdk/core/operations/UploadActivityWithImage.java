/*
 * Chains two operations through OperationHandler: UploadImage runs first, and only its success
 * callback builds and runs the Discuss. The upload's URL and this operation's text, button, action
 * and tags fields are copied onto the Discuss. The Discuss observer forwards its result to this
 * operation's observers.
 */
package im.getsocial.sdk.core.operations;

import android.graphics.Bitmap;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;

/**
 * Two steps: upload the bitmap, then post a Discuss with the returned image URL against the target,
 * the app entity unless set. This operation succeeds or fails only with the Discuss.
 */
public class UploadActivityWithImage extends Operation {
    /**
     * Passed to UploadImage as the same reference, not copied.
     */
    public volatile Bitmap bitmap;
    public String text;
    public String buttonText;
    public String action;
    public String tags;
    public String target;
    /**
     * Set from the upload's result and then used as the Discuss image.
     */
    private String url;

    @Override
    public void execute() {

        final UploadImage uploadImage = new UploadImage();
        uploadImage.bitmap = bitmap;
        uploadImage.setObserver(new QueueableOperationObserver(false) {
            @Override
            protected void onQueue(final OperationBase operation) {
            }

            @Override
            protected void onSuccess(final OperationBase operation) {
                final UploadImage uploadImageOperation = (UploadImage) operation;

                url = uploadImageOperation.url;
                final Discuss discuss = new Discuss();
                discuss.comment = text;
                // Without a target the activity goes to the app entity's guid, not the user's.
                discuss.target = target != null ? target : session.get(Session.Entity.Type.APP).getGuid();
                discuss.image = url;
                discuss.buttonText = buttonText;
                discuss.action = action;
                discuss.tags = tags;
                discuss.setObserver(new OperationObserver(false) {
                    @Override
                    protected void onSuccess(final OperationBase operation) {
                        callObserversOnSuccess();
                    }

                    @Override
                    protected void onFailure(final OperationBase operation) {
                        callObserversOnFailure();
                    }
                });

                // Running the Discuss inside the upload's success callback is what orders the post
                // after the image URL exists.
                OperationHandler.getInstance().execute(discuss);
            }

            @Override
            protected void onFailure(final OperationBase operation) {
                // An upload failure ends the operation without attempting the Discuss.
                callObserversOnFailure();
            }
        });

        OperationHandler.getInstance().execute(uploadImage);
    }
}
