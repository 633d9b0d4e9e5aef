/*
 * An Exception that also carries the numeric error code the API sent, read back with getErrorCode.
 */
package im.getsocial.sdk.core;

/**
 * An error the GetSocial API answered with, carrying its error code.
 */
public class GetSocialApiException extends Exception {

    private final int errorCode;

    public GetSocialApiException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
