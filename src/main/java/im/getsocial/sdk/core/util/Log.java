/*
 * Every overload funnels into one private method that checks the level, formats when needed,
 * appends any stack trace and writes through android.util.Log.println. The level is a single
 * static setting shared by all tags. Overloads without a tag parameter use the default tag.
 */
package im.getsocial.sdk.core.util;

/**
 * Wraps android.util.Log and drops messages below the verbosity level. The message is formatted
 * only when arguments are given, so raw payloads holding '%' are logged as they are.
 */
public class Log {

    private static final String DEFAULT_TAG = "GetSocial";

    /**
     * Uses the level constants of android.util.Log, where VERBOSE is lowest, so this default drops
     * verbose and debug messages. For example, setVerbosityLevel(android.util.Log.VERBOSE) lets
     * everything through.
     */
    private static int verbosityLevel = android.util.Log.INFO;

    public static void setVerbosityLevel(int level) {
        verbosityLevel = level;
    }

    public static void v(String tag, String message, Object... args) {
        log(android.util.Log.VERBOSE, tag, null, message, args);
    }

    public static void d(String message) {
        log(android.util.Log.DEBUG, DEFAULT_TAG, null, message);
    }

    public static void d(String tag, String message, Object... args) {
        log(android.util.Log.DEBUG, tag, null, message, args);
    }

    public static void d(String tag, Throwable throwable, String message, Object... args) {
        log(android.util.Log.DEBUG, tag, throwable, message, args);
    }

    public static void i(String message) {
        log(android.util.Log.INFO, DEFAULT_TAG, null, message);
    }

    public static void i(String tag, String message, Object... args) {
        log(android.util.Log.INFO, tag, null, message, args);
    }

    public static void w(String message) {
        log(android.util.Log.WARN, DEFAULT_TAG, null, message);
    }

    public static void w(String tag, String message, Object... args) {
        log(android.util.Log.WARN, tag, null, message, args);
    }

    public static void w(String tag, Throwable throwable, String message, Object... args) {
        log(android.util.Log.WARN, tag, throwable, message, args);
    }

    public static void e(String message) {
        log(android.util.Log.ERROR, DEFAULT_TAG, null, message);
    }

    public static void e(String tag, String message, Object... args) {
        log(android.util.Log.ERROR, tag, null, message, args);
    }

    public static void e(String tag, Throwable throwable) {
        // The throwable's own message may be null. The entry then reads "null", followed by a
        // newline and the stack trace.
        log(android.util.Log.ERROR, tag, throwable, throwable.getMessage());
    }

    public static void e(String tag, Throwable throwable, String message, Object... args) {
        log(android.util.Log.ERROR, tag, throwable, message, args);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        log(android.util.Log.ERROR, DEFAULT_TAG, throwable, message, args);
    }

    private static void log(int level, String tag, Throwable throwable, String message, Object... args) {
        // Filtering happens before any formatting, so dropped messages cost no String.format call.
        if (level < verbosityLevel) {
            return;
        }
        String text = message;
        if (args != null && args.length > 0 && message != null) {
            // A bad pattern, or arguments that do not match it, makes String.format throw out of
            // the logging call itself.
            text = String.format(message, args);
        }
        if (throwable != null) {
            // The stack trace goes into the same entry, after a newline.
            text = text + '\n' + android.util.Log.getStackTraceString(throwable);
        }
        // A null or empty tag falls back to the default tag. String.valueOf turns a null message
        // that has no throwable into the text "null".
        android.util.Log.println(level, tag == null || tag.isEmpty() ? DEFAULT_TAG : tag, String.valueOf(text));
    }
}
