/*
 * Reuses the whole upload flow of UploadAvatar and changes only the operation type number it
 * reports and the path it uploads to.
 */
package im.getsocial.sdk.core.operations;

/**
 * Uploads an image for an activity the way UploadAvatar uploads an avatar. url is filled from the
 * server response; a transport failure queues it.
 */
public class UploadImage extends UploadAvatar {

    @Override
    public int getOperationType() {
        return 5;
    }

    @Override
    protected String getUploadUri() {
        return "uploadimage";
    }
}
