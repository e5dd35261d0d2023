/*
 * Draws a circular progress ring inside a fixed 40 dp square. A white arc sweeps clockwise from
 * the top by progress over max, and a grey track arc fills the rest of the circle. setProgress
 * triggers a redraw, and onSizeChanged sets the arc bounds with a 4 dp inset.
 */
package com.dalsabex.libproject.progressHUD;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalsabex.libproject.R;

class RingProgressView extends View implements ProgressController {

    private RectF arcBounds;
    private Paint trackPaint;
    private Paint progressPaint;

    private int maxValue = 100;
    private int progressValue = 0;

    public RingProgressView(Context context) {
        super(context);
        initPaints(context);
    }

    public RingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public RingProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context context) {
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(DensityUtil.dpToPx(3, getContext()));
        this.progressPaint.setColor(0xFFFFFFFF);

        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeWidth(DensityUtil.dpToPx(3, getContext()));
        this.trackPaint.setColor(context.getResources().getColor(R.color.kprogresshud_grey_color));
        this.arcBounds = new RectF();
    }

    @Override
    public void setMax(int max) {
        // Does not redraw, so a new max shows only after the next invalidate, such as a
        // setProgress call.
        this.maxValue = max;
    }

    @Override
    public void setProgress(int value) {
        this.progressValue = value;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, progress 25 of max 100 sweeps 90 degrees; the math is in float, so max must
        // be nonzero to get a finite angle.
        float scaleY = 360f * this.progressValue / this.maxValue;
        // In Android, 270 degrees is the top of the circle, so progress starts at twelve o'clock
        // and runs clockwise.
        canvas.drawArc(arcBounds, 270, scaleY, false, this.progressPaint);
        // The track starts where the progress arc ends and covers the remaining 360 - sweep
        // degrees, which is 270 degrees in the example above.
        canvas.drawArc(arcBounds, 270 + scaleY, 360 - scaleY, false, this.trackPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs and always reports this square size.
        int size = DensityUtil.dpToPx(40, getContext());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        int padding = DensityUtil.dpToPx(4, getContext());

        arcBounds.set(padding, padding, w - padding, h - padding);
    }

}
