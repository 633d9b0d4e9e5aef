/*
 * Builds a Button whose background is a state list of two configured drawables. All minimum sizes
 * and the padding are zeroed, so the image and layout params decide its size, not the theme.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;

import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.util.CompatibilityManager;

/**
 * A button drawn with two configured images: one for the normal state, one while pressed (and
 * while selected, e.g. a liked like button).
 */
public class AssetButton extends Button {

    public AssetButton(Context context, Configuration configuration, String normalImageId, String pressedImageId) {
        super(context);
        Drawable pressed = configuration.getDrawable(pressedImageId);
        StateListDrawable background = new StateListDrawable();
        // A state list uses the first entry that matches, so the empty state set, which matches
        // any state, has to stay last.
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{android.R.attr.state_selected}, pressed);
        background.addState(new int[]{}, configuration.getDrawable(normalImageId));
        CompatibilityManager.viewSetBackground(this, background);
        setMinWidth(0);
        setMinHeight(0);
        // Button and View keep separate minimums, and both are cleared.
        setMinimumWidth(0);
        setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.CENTER);
        setAllCaps(false);
    }
}
