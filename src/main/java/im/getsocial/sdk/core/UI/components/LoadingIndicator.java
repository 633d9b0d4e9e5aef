/*
 * A progress bar fixed in indeterminate mode: it shows only that something is loading, never a
 * value.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner a content view shows while it loads.
 */
public class LoadingIndicator extends ProgressBar {

    public LoadingIndicator(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
