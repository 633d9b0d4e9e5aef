/*
 * Holds the SDK's window in a full-screen, transparent dialog over the Activity, with a
 * FrameLayout as its content. The dialog is shown when a view is added, and dismissed once the
 * container is empty or the layer is disposed.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A full-screen transparent dialog that holds the window where a surface (Unity's) covers the
 * Activity's views. It shows while it holds a window.
 */
class LayerDialog extends Layer {

    private final Dialog dialog;
    private final FrameLayout container;

    LayerDialog(Activity activity) {
        container = new FrameLayout(activity);
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Not cancelable, so the back key cannot dismiss it; it goes away only through removeSelf
        // or dispose.
        dialog.setCancelable(false);
    }

    @Override
    void addView(View view, int index) {
        container.addView(view, index);
        // Checked on every add, so only the first view into a hidden dialog shows it.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    void removeView(View view) {
        container.removeView(view);
    }

    @Override
    int getChildCount() {
        return container.getChildCount();
    }

    @Override
    void removeSelf() {
        // The dialog stays shown while any view remains in the container.
        if (container.getChildCount() == 0 && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    void invalidate(View layerToIgnore) {
        if (container != layerToIgnore) {
            container.invalidate();
        }
    }

    @Override
    void dispose() {
        super.dispose();
        // Dismissed unconditionally, after the base class has disposed the window.
        dialog.dismiss();
    }
}
