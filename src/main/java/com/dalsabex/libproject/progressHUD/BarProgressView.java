/*
 * Draws a horizontal progress bar as two pill shapes: a stroked outline inset 2 dp from the view
 * edges, and a filled bar inset 5 dp whose right edge scales with progress over max. setProgress
 * recalculates the fill rectangle and invalidates, onSizeChanged sizes the outline, and onDraw
 * only paints the two stored rectangles.
 */
package com.dalsabex.libproject.progressHUD;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class BarProgressView extends View implements ProgressController {

    private RectF outlineBounds;
    private Paint outlinePaint;

    private RectF fillBounds;
    private Paint fillPaint;

    private int maxValue = 100;
    private int progressValue = 0;

    private float padding;

    public BarProgressView(Context context) {
        super(context);
        initPaints();
    }

    public BarProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public BarProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DensityUtil.dpToPx(2, getContext()));
        outlinePaint.setColor(0xFFFFFFFF);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);

        padding = DensityUtil.dpToPx(5, getContext());
        // At construction the view has no width yet, so setProgress rebuilds this starting
        // rectangle once a value arrives.
        fillBounds = new RectF(padding, padding, (getWidth() - padding) * progressValue / maxValue, getHeight() -
                padding);
        outlineBounds = new RectF();
    }

    @Override
    public void setMax(int max) {
        this.maxValue = max;
    }

    @Override
    public void setProgress(int value) {
        this.progressValue = value;
        // Uses the width at call time. At density 2, a 200 px wide view has a padding of 10 px, so
        // progress 50 of 100 gives a right edge of (200 - 10) * 50 / 100 = 95 px. max must be
        // nonzero.
        fillBounds.set(padding, padding, (getWidth() - padding) * this.progressValue / maxValue, getHeight() -
                padding);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canyes) {
        super.onDraw(canyes);
        // A corner radius of half the height makes both ends fully round.
        canyes.drawRoundRect(outlineBounds, outlineBounds.height() / 2, outlineBounds.height() / 2, outlinePaint);
        canyes.drawRoundRect(fillBounds, fillBounds.height() / 2, fillBounds.height() / 2, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(DensityUtil.dpToPx(100, getContext()), DensityUtil.dpToPx(20, getContext()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // This local 2 dp inset shadows the 5 dp padding field used for the fill.
        int padding = DensityUtil.dpToPx(2, getContext());
        outlineBounds.set(padding, padding, w - padding, h - padding);
    }
}
