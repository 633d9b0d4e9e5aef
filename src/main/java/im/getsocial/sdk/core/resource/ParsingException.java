/*
 * Checked exception built from either a message or a wrapped cause, so callers must handle or
 * declare read failures.
 */
package im.getsocial.sdk.core.resource;

/**
 * Thrown when a response, a stored operation or a configuration can't be read.
 */
public class ParsingException extends Exception {

    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(Throwable cause) {
        super(cause);
    }
}
