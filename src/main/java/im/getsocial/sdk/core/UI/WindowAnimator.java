/*
 * Runs the enter and exit animations of a modal window and its tint view, using a style read once
 * from configuration at construction. animateIn and animateOut fade the tint and play a scale,
 * fade or combined set on the window. Each returns how many milliseconds the animation takes, or 0
 * when the style is none. animateOut also promises its listener exactly one end call, from the
 * animation or from a delayed fallback, whichever comes first.
 */
package im.getsocial.sdk.core.UI;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import im.getsocial.sdk.core.GetSocial;

/**
 * Animates the window in and out in the configured window.animation-style: 0 none, 1 scale,
 * 2 fade, 3 fade and scale. The tint fades with it.
 */
class WindowAnimator {

    /**
     * Milliseconds for every animation here; animateOut's fallback waits this plus 100, that is
     * 300 ms.
     */
    private static final int DURATION = 200;

    private final int style;
    /**
     * The pivot is the window's centre, so the scale shrinks toward the middle: a 400 by 600
     * window scales about (200, 300).
     */
    private final float pivotX;
    private final float pivotY;

    WindowAnimator(int winWidth, int winHeight) {
        style = GetSocial.getConfiguration().getAnimationStyle("window.animation-style");
        pivotX = winWidth / 2f;
        pivotY = winHeight / 2f;
    }

    int animateIn(View modal, RelativeLayout window) {
        if (style == 0) {
            return 0;
        }
        modal.startAnimation(fade(0, 1));
        window.startAnimation(windowAnimation(true));
        return DURATION;
    }

    /**
     * The listener always hears onAnimationEnd, once: when the animation ends, or after its
     * duration if the window is not drawn (then the animation never runs).
     */
    int animateOut(View modal, RelativeLayout window, final Animation.AnimationListener listener) {
        // With no animation the end is reported at once and synchronously, with a null animation.
        if (style == 0) {
            listener.onAnimationEnd(null);
            return 0;
        }
        final Animation animation = windowAnimation(false);
        final Runnable end = new Runnable() {
            // The posted end and the delayed fallback both run on the main looper, so this flag is
            // only touched on one thread and whichever runs second does nothing.
            private boolean ended;

            @Override
            public void run() {
                if (!ended) {
                    ended = true;
                    listener.onAnimationEnd(animation);
                }
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ends after the current drawing pass, not inside it.
                new Handler(Looper.getMainLooper()).post(end);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        modal.startAnimation(fade(1, 0));
        window.startAnimation(animation);
        // Fallback end, 100 ms after the animation should have finished.
        new Handler(Looper.getMainLooper()).postDelayed(end, DURATION + 100);
        return DURATION;
    }

    private Animation windowAnimation(boolean in) {
        AnimationSet set = new AnimationSet(true);
        if (style == 1 || style == 3) {
            // Scales between 80% and full size about the window's centre.
            set.addAnimation(in ? new ScaleAnimation(0.8f, 1, 0.8f, 1, pivotX, pivotY) : new ScaleAnimation(1, 0.8f, 1, 0.8f, pivotX, pivotY));
        }
        if (style == 2 || style == 3) {
            set.addAnimation(in ? fade(0, 1) : fade(1, 0));
        }
        set.setDuration(DURATION);
        // An exit keeps its final shrunk or transparent state, so the window does not snap back to
        // full view when the animation finishes.
        set.setFillAfter(!in);
        return set;
    }

    private static Animation fade(float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(DURATION);
        // Only fades to invisible hold their end state; a fade in ends at full opacity anyway.
        animation.setFillAfter(to == 0);
        return animation;
    }
}
