/*
 * Base for the surfaces that hold the SDK's window over the host Activity. Subclasses supply how
 * views are added, removed, counted and redrawn, while this class keeps the window and disposes it
 * once.
 */
package im.getsocial.sdk.core.UI;

import android.view.View;

/**
 * A surface over the host Activity that holds the SDK's window. The Controller adds the window's
 * root to the active layer and removes it on close.
 */
abstract class Layer {

    private Window window;

    Window getWindow() {
        return window;
    }

    void setWindow(Window window) {
        this.window = window;
    }

    abstract void addView(View view, int index);

    abstract void removeView(View view);

    abstract int getChildCount();

    /**
     * Called once the window is removed.
     */
    abstract void removeSelf();

    abstract void invalidate(View layerToIgnore);

    /**
     * The layer's Activity is left: the window's pages are destroyed and the surface goes.
     */
    void dispose() {
        if (window != null) {
            // Cleared after onDispose so a second dispose leaves the window alone.
            window.onDispose();
            window = null;
        }
    }
}
