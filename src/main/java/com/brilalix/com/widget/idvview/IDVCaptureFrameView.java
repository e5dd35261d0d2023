/*
 * Draws the ID capture overlay from the title, tips and frame given to setCaptureFrame, with the
 * frame in this view's coordinates; nothing is drawn until a non-null frame is set.
 */
package com.brilalix.com.widget.idvview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ID-card capture overlay: the screen dimmed outside the card frame, the frame's border,
 * the title above it and the tips below it.
 */
public class IDVCaptureFrameView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String title;
    private String tips;
    private RectF frame;

    public IDVCaptureFrameView(Context context) {
        super(context);
    }

    public IDVCaptureFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptureFrame(String title, String tips, RectF frame) {
        this.title = title;
        this.tips = tips;
        this.frame = frame;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame == null) {
            return;
        }
        Path outside = new Path();
        // With EVEN_ODD, the area inside both rectangles counts twice and stays unfilled, so only
        // the part outside the frame is dimmed.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x99, 0, 0, 0));
        canvas.drawPath(outside, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);

        // The style goes back to FILL before the text; otherwise the 4 px stroke style would draw
        // outlined letters.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text scales with the frame: a 400 px high frame gives 40 px text, with the title
        // baseline 40 px above the frame and the tips baseline 80 px below it.
        paint.setTextSize(frame.height() / 10);
        if (title != null) {
            canvas.drawText(title, frame.centerX(), frame.top - paint.getTextSize(), paint);
        }
        if (tips != null) {
            canvas.drawText(tips, frame.centerX(), frame.bottom + paint.getTextSize() * 2, paint);
        }
    }
}
