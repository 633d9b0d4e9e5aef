/*
 * Picks setBackground on Jelly Bean (API 16) and later, and the older setBackgroundDrawable below
 * that, so callers need no version check.
 */
package im.getsocial.sdk.core.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Wraps Android calls whose form differs between API levels.
 */
public class CompatibilityManager {

    /**
     * The suppression covers the deprecated call that is kept for older devices.
     */
    @SuppressWarnings("deprecation")
    public static void viewSetBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
