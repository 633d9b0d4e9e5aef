/*
 * An ImageView that crops its picture to fill the view. When round-square mode is on, it clips
 * each draw to a rounded rectangle before the image is painted.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * A user's or app's picture, scaled to fill the view, optionally clipped to a rounded square.
 */
public class AvatarView extends ImageView {

    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private boolean roundSquare;

    public AvatarView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setRoundSquare(boolean roundSquare) {
        this.roundSquare = roundSquare;
        // Redraws so the change shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (roundSquare) {
            // Corners of a fifth of the side.
            float radius = Math.min(getWidth(), getHeight()) / 5f;
            // For a 36 by 36 px view the radius is 7.2 px, and the bounds cover the whole view.
            bounds.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        // The clip has to be set before the image is drawn for the corners to be cut.
        super.onDraw(canvas);
    }
}
