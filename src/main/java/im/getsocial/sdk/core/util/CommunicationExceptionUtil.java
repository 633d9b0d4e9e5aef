/*
 * Connectivity is checked first, so while offline any error, even a null one, becomes an
 * IOException wrapping it. While online, a null error becomes a generic exception.
 */
package im.getsocial.sdk.core.util;

import java.io.IOException;

/**
 * Replaces a failure with a more specific exception when its cause can be guessed.
 */
public class CommunicationExceptionUtil {

    public static Exception guessException(Exception e) {
        if (!Internet.isConnected()) {
            return new IOException("No internet connection", e);
        }
        return e != null ? e : new Exception("Operation failed");
    }
}
