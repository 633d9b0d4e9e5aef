/*
 * Screen helpers for tests that open the SDK's UI. idle advances the main looper's clock and then
 * sleeps for the same real time, so posted delays and network threads progress together. settle
 * repeats idle in 30 ms steps until a condition holds. views and header walk the shown view tree
 * depth-first, and text and described search that walk by text or by content description.
 */
package im.getsocial.sdk.core;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests of the SDK's screens: runs the looper with its clock moving, finds views in the
 * Activity's hierarchy and closes the window after each test.
 */
public abstract class UiTestCase extends SdkTestCase {

    /** The window outlives the test's SDK: close it while this test's SDK hears it. */
    @After
    public void closeWindow() {
        GetSocial.getInstance().closeView(false);
        // The 400 ms idle lets the close finish before the next test resets the SDK.
        idle(400);
    }

    /** Runs the main looper, its clock going with real time, until the condition holds. */
    protected static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails once 10 seconds have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(30);
        }
    }

    protected static void idle(int millis) {
        // Moves looper time forward by millis, then sleeps as long, so the looper clock never runs
        // ahead of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The views of the window's top page. */
    protected List<View> views() {
        List<View> views = new ArrayList<>();
        // With no page open, the returned list is empty.
        if (GetSocial.getController().getCurrentContentView() != null) {
            collect(GetSocial.getController().getCurrentContentView(), views);
        }
        return views;
    }

    /** A button of the window's header. */
    protected View header(String description) {
        List<View> views = new ArrayList<>();
        // Searches the whole decor view rather than the page, so buttons in the window's header
        // are found too.
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (description.equals(String.valueOf(view.getContentDescription()))) {
                return view;
            }
        }
        return null;
    }

    private static void collect(View view, List<View> views) {
        // Adds only shown views, parents before children, so a hidden group hides its whole
        // subtree.
        if (view.isShown()) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    protected TextView text(String text) {
        for (View view : views()) {
            // EditText is skipped so that typed input never matches; the first match in tree order
            // wins.
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(text)) {
                return (TextView) view;
            }
        }
        return null;
    }

    protected boolean shown(String text) {
        return text(text) != null;
    }

    protected View described(String description) {
        return described(description, null);
    }

    /** A view by its content description, or with no description, by its text. */
    protected View described(String description, String text) {
        for (View view : views()) {
            // A null description switches to matching the text. A view without a description
            // yields "null" through String.valueOf, so it fails any other description.
            if (description != null ? description.equals(String.valueOf(view.getContentDescription()))
                    : view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }
}
