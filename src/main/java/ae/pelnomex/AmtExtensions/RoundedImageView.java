/*
 * Clips whatever ImageView draws to a circle, by clipping the canvas in onDraw around the normal
 * drawing, so the image, its scaling and tint stay the parent's job.
 */
package ae.pelnomex.AmtExtensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to the largest circle centred in the view.
 */
public class RoundedImageView extends ImageView {

    private final Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 200 by 120 view the radius is 60 and the centre is (100, 60), so 40 pixels on each
        // side are cut off.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // Restoring to this count removes the clip again, so later drawing on the same canvas is
        // not cut to the circle.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
