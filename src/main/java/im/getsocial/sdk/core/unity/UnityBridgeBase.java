/*
 * The handler is bound to the main looper when the object is built, so both methods deliver work
 * to the UI thread whichever thread calls them. A plain task is posted without waiting. A getter
 * blocks its caller until the UI thread has produced the value.
 */
package im.getsocial.sdk.core.unity;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.util.DebugUtil;
import im.getsocial.sdk.core.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs the bridge's work on the Android UI thread: tasks in the order they are given, and getters
 * that wait for their value, or answer the fallback when the value is null or can't be had.
 */
public abstract class UnityBridgeBase
{
    private static final String TAG = "UnityBridgeBase";

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs at once when already on the UI thread, as Activity.runOnUiThread does, so tasks and
     * getters keep their order either way.
     */
    protected void runOnUiThread(Runnable runnable)
    {
        if (DebugUtil.isOnUiThread())
            runnable.run();
        else
            handler.post(runnable);
    }

    protected <T> T runOnUiThread(Callable<T> callable, T fallback)
    {
        T result = null;
        try
        {
            if (DebugUtil.isOnUiThread())
            {
                // Running the callable inline is required here. Posting it and then calling get on
                // the UI thread would block the very thread that has to run the task.
                result = callable.call();
            }
            else
            {
                FutureTask<T> task = new FutureTask<>(callable);
                handler.post(task);
                // get waits with no timeout. An exception from the callable arrives wrapped in
                // ExecutionException and is caught below, as is an interrupt.
                result = task.get();
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, e, "Answering the fallback");
        }
        // A callable that returns null on purpose also yields the fallback. For example, a
        // fallback of "" replaces a null name.
        return result == null ? fallback : result;
    }
}
