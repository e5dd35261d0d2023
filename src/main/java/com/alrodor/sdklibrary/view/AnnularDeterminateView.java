/*
 * Draws progress as a ring: a full grey circle and, over it, a white arc that starts at the top
 * and runs clockwise.
 */
package com.alrodor.sdklibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** A grey ring with a white arc of progress. */
class AnnularDeterminateView extends PieDeterminateView {

    AnnularDeterminateView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtil.dpToPx(3, context));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // Insetting by the stroke width keeps the ring inside the view; progress 25 gives a sweep
        // of 25 * 360 / 100 = 90 degrees.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(Color.GRAY);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        canvas.drawArc(bounds, 270, progress * 360f / 100, false, paint);
    }
}
