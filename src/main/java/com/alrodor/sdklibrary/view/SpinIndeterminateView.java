/*
 * Animates itself: each draw paints twelve spokes, advances the step and schedules the next draw
 * 80 ms later, so the spinner keeps turning for as long as the view keeps being drawn.
 */
package com.alrodor.sdklibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Twelve spokes of falling brightness that turn one step every 80 ms.
 */
class SpinIndeterminateView extends View implements SpinnerIndicator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step;

    SpinIndeterminateView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DensityUtil.dpToPx(1, context));
        int size = DensityUtil.dpToPx(40, context);
        setMinimumWidth(size);
        setMinimumHeight(size);
    }

    @Override
    public void setLineWidth(int lineWidth) {
        // The width is given in dp and converted to pixels.
        paint.setStrokeWidth(DensityUtil.dpToPx(lineWidth, getContext()));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Spokes run from the outer radius, kept inside the view by the stroke width, halfway in
        // to the centre.
        float outer = Math.min(cx, cy) - paint.getStrokeWidth();
        for (int i = 0; i < 12; i++) {
            // The spoke whose index equals step is brightest at 255; each one after it drops by
            // 18, down to 255 - 11 * 18 = 57.
            paint.setAlpha(255 - ((i + 12 - step) % 12) * 18);
            canvas.save();
            canvas.rotate(i * 30, cx, cy);
            canvas.drawLine(cx, cy - outer, cx, cy - outer / 2, paint);
            canvas.restore();
        }
        step = (step + 1) % 12;
        postInvalidateDelayed(80);
    }
}
