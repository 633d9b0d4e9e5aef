/*
 * Reports a fixed set of user-facing errors. error looks up the title and message registered for
 * the Error. When a Context is given it shows them in a cancelable alert dialog. It then always
 * logs a warning and posts the error name plus the caller's stack trace to the event bus as an
 * ERROR event for analytics. With a null context only the dialog is skipped.
 */
package im.getsocial.sdk.core.error;

import android.app.AlertDialog;
import android.content.Context;

import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ErrorManager {
    private static final String TAG = ErrorManager.class.getCanonicalName();

    /**
     * Filled once in the static block below; the localised texts are read at class load and stored
     * in final fields, so later reads of Localisation do not change them.
     */
    private static final Map<Error, Feedback> errors = new HashMap<Error, Feedback>();

    public static void error(Context context, Error error) {
        // All four Error constants are registered in the static block, so any non-null Error finds
        // its Feedback here.
        Feedback feedback = ErrorManager.errors.get(error);

        if (context != null) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(feedback.title)
                    .setMessage(feedback.message)
                    .setPositiveButton(Localisation.getLanguageStrings().OkButton, null)
                    .setCancelable(true)
                    .create();
            // Besides the back key allowed by setCancelable, a touch outside the dialog also
            // closes it.
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        }

        Log.w(TAG, "Oops an error has been received: " + feedback.title + " | " + feedback.message);

        //send error message to analytics
        sendErrorToAnalytics(error);
    }

    static {
        ErrorManager.errors.put(Error.NoInternetConnection, new Feedback(Localisation.getLanguageStrings().ErrorAlertMessageTitle, Localisation.getLanguageStrings().NoInternetConnection));
        ErrorManager.errors.put(Error.GenericErrorOccurred, new Feedback(Localisation.getLanguageStrings().ErrorAlertMessageTitle, Localisation.getLanguageStrings().ErrorAlertMessage));
        ErrorManager.errors.put(Error.NoUsersFollowedChat, new Feedback(Localisation.getLanguageStrings().ErrorAlertMessageTitle, Localisation.getLanguageStrings().GroupChatCreateNoFollowingsAlertMessage));
        ErrorManager.errors.put(Error.InternalFacebookPlugin, new Feedback(Localisation.getLanguageStrings().ErrorAlertMessageTitle, "Could not connect to Facebook!"));
    }

    public enum Error {
        NoInternetConnection, GenericErrorOccurred, NoUsersFollowedChat, InternalFacebookPlugin
    }

    /**
     * Send error message and call stack to analytics plugins
     */
    private static void sendErrorToAnalytics(Error error) {
        // Extract stack trace. Skip leading dalvik.system.VMStack, java.lang.Thread and ErrorManager lines.
        final Thread currentThread = Thread.currentThread();
        final StackTraceElement[] stackTraceElements;
        if ((stackTraceElements = currentThread.getStackTrace()) != null) {
            boolean foundFirstLine = false; // set once the first caller line outside the skipped classes is reached
            final StringBuilder stringBuilder = new StringBuilder();
            // For frames VMStack, Thread.getStackTrace, ErrorManager.sendErrorToAnalytics,
            // ErrorManager.error, Caller.run, the output starts at Caller.run; once that first
            // line is found, every later frame is kept, whatever its class.
            for (StackTraceElement line : stackTraceElements) {
                if (!foundFirstLine && !line.getClassName().equalsIgnoreCase("dalvik.system.VMStack") && !line.getClassName().equalsIgnoreCase("java.lang.Thread") && !line.getClassName().equalsIgnoreCase(ErrorManager.class.getName())) {
                    foundFirstLine = true;
                }
                if (foundFirstLine) {
                    stringBuilder.append(line.toString());
                    stringBuilder.append("\n");
                }
            }

            AnalyticsBundle analyticsBundle = new AnalyticsBundle();
            analyticsBundle.error = error.name();
            analyticsBundle.stackTrace = stringBuilder.toString();

            // Analytics listeners on the bus receive the bundle with the ERROR event type.
            Bus.getInstance().fireEvent(Event.Type.ERROR, analyticsBundle);
        }
    }

    /**
     * The title and message of the dialog shown for an error.
     */
    public static class Feedback {
        public final String title;
        public final String message;

        public Feedback(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Class that encloses bundle of parameters of error message and stack trace to send to analytics plugins
     */
    public static class AnalyticsBundle {
        /**
         * Holds the enum constant's name, e.g. "NoInternetConnection", while stackTrace holds one
         * frame per line.
         */
        public String error;
        public String stackTrace;
    }
}
