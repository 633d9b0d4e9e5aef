/*
 * Wraps a PopupWindow so the Controller can redraw its content and dismiss it, without adding
 * views to it.
 */
package im.getsocial.sdk.core.UI;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup window shown over the layers; the Controller only redraws and disposes it.
 */
class LayerPopupWindow {

    private final PopupWindow popupWindow;

    LayerPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    void invalidate(View layerToIgnore) {
        View content = popupWindow.getContentView();
        // The content view may be null, and it is skipped when it is the view being excluded.
        if (content != null && content != layerToIgnore) {
            content.invalidate();
        }
    }

    void dispose() {
        popupWindow.dismiss();
    }
}
