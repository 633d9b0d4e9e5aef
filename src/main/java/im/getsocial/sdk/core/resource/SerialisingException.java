/*
 * Checked exception built from either a message or a wrapped cause, which callers must handle or
 * declare when writing.
 */
package im.getsocial.sdk.core.resource;

/**
 * Thrown when an operation or a view can't be written to JSON.
 */
public class SerialisingException extends Exception {

    public SerialisingException(String message) {
        super(message);
    }

    public SerialisingException(Throwable cause) {
        super(cause);
    }
}
