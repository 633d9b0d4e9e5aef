/*
 * Holds the SDK's window in a FrameLayout that is added over the Activity's content when built,
 * and detached only on dispose. Removing the last view leaves the container attached.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A full-screen container added over the Activity's content when it is built. It stays attached
 * while the Activity lives, so Controller.post can always run on it; with no window in it, it lets
 * every touch through.
 */
class LayerView extends Layer {

    final FrameLayout root;

    LayerView(Activity activity) {
        root = new FrameLayout(activity);
        // addContentView places the container above the Activity's existing content, filling the
        // screen.
        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    void addView(View view, int index) {
        root.addView(view, index);
    }

    @Override
    void removeView(View view) {
        root.removeView(view);
    }

    @Override
    int getChildCount() {
        return root.getChildCount();
    }

    @Override
    void removeSelf() {
        // The container stays attached: it backs post and postDelayed.
    }

    @Override
    void invalidate(View layerToIgnore) {
        if (root != layerToIgnore) {
            root.invalidate();
        }
    }

    @Override
    void dispose() {
        super.dispose();
        // Checked because the container may already be detached; removing it needs its parent as a
        // ViewGroup.
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }
}
