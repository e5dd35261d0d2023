/*
 * Draws progress as a horizontal bar: a stroked outline and a filled rectangle growing from the
 * left edge.
 */
package com.alrodor.sdklibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/** A white outlined bar filled to the progress. */
class BarDeterminateView extends PieDeterminateView {

    BarDeterminateView(Context context) {
        super(context);
        // These minimums replace the 40 dp square set by the parent constructor.
        setMinimumWidth(DensityUtil.dpToPx(100, context));
        setMinimumHeight(DensityUtil.dpToPx(20, context));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
        paint.setStyle(Paint.Style.FILL);
        // The fill spans the inner width times progress / 100: width 200 with inset 4 at progress
        // 50 reaches 4 + 192 * 0.5 = 100.
        canvas.drawRect(inset, inset, inset + (getWidth() - 2 * inset) * progress / 100f, getHeight() - inset, paint);
    }
}
