/*
 * Clips the image drawing to a rounded rectangle covering the whole view, rebuilt on each draw.
 */
package com.alrodor.sdklibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose picture is clipped to rounded corners (10 dp).
 */
public class RoundAngleImageView extends AppCompatImageView {

    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundAngleImageView(Context context) {
        super(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = DensityUtil.dpToPx(10, getContext());
        bounds.set(0, 0, getWidth(), getHeight());
        // Resetting clears the previous frame's shape so rectangles do not pile up in the path.
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // Saving before clipping and restoring afterwards keeps the clip from affecting anything
        // drawn later on the same canvas.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
