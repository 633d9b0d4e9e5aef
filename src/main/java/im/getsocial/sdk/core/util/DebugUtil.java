/*
 * Debug-only logging helpers: a main-thread check, plus loggers for the caller's class and line,
 * the current stack, multi-line strings, and objects rendered as JSON. Each writes through Log.d
 * under a given tag or "debug".
 */
package im.getsocial.sdk.core.util;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

public class DebugUtil {
    private static final String DEBUG_TAG = "debug";

    public static boolean isOnUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void printCurrentClassAndLine() {
        // The frame is chosen by a fixed depth of 3, so calling this through another helper method
        // shifts which class and line get reported.
        String className = Thread.currentThread().getStackTrace()[3].getClassName();
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        Log.d(DEBUG_TAG, "executing in " + className + " on line " + lineNumber);
    }

    public static void printCurrentClassAndLine(String tag) {
        String className = Thread.currentThread().getStackTrace()[3].getClassName();
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        Log.d(tag, "executing in " + className + " on line " + lineNumber);
    }

    public static void printCurrentStack() {
        printCurrentStack(DEBUG_TAG, 20);
    }

    public static void printCurrentStack(String tag, int limit) {
        // Frames before index 5 are skipped, and limit is an end index rather than a count: the
        // default of 20 logs frames 5 to 19, at most 15 lines.
        printStackTrace(tag, Thread.currentThread().getStackTrace(), 5, limit);
    }

    public static void printStackTrace(String tag, StackTraceElement[] stack, int start, int limit) {
        for (int i = start; i < limit && i < stack.length; i++) {
            Log.d(tag, stack[i].toString());
        }
    }

    public static void printLongStringWithLines(String tag, String longString) {
        // Splits on \n only, so text with CRLF endings keeps a trailing \r on each logged line.
        String[] strings = longString.split("\n");
        for (String line : strings) {
            Log.d(tag, line);
        }
    }

    public static void printObject(String tag, Object object) {
        if (object == null) {
            Log.d(tag, "object is null");
            return;
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // A JsonElement is logged through its own toString, so it is not pretty-printed. Any other
        // object goes through the pretty-printing Gson.
        if (object instanceof JsonElement) {
            Log.d(tag, object.toString());
        } else {
            String json = gson.toJson(object);
            Log.d(tag, json);
        }
    }
}
