/*
 * Draws determinate progress from 0 to 100 as a pie; paint, bounds and progress are
 * package-private so the ring and bar subclasses reuse them with their own onDraw.
 */
package com.alrodor.sdklibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** A filled pie slice of progress inside a white ring; the other determinate views draw on it. */
class PieDeterminateView extends View implements ProgressIndicator {

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF bounds = new RectF();
    int progress;

    PieDeterminateView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(DensityUtil.dpToPx(2, context));
        int size = DensityUtil.dpToPx(40, context);
        setMinimumWidth(size);
        setMinimumHeight(size);
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        // Only stores the value and requests a redraw.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the view always takes its minimum size, 40 dp square
        // unless a subclass sets another.
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(bounds, paint);
        paint.setStyle(Paint.Style.FILL);
        // With useCenter true the arc closes to the centre, forming a slice; progress 50 sweeps
        // 180 degrees clockwise from the top.
        canvas.drawArc(bounds, 270, progress * 360f / 100, true, paint);
    }
}
