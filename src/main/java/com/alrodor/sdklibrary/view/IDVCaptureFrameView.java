/*
 * Draws a capture overlay: a translucent black layer over the screen with a rounded window cut out
 * at frameRect, then a white rounded border around that window. Two strings are drawn turned 90
 * degrees, one centred in the strip to the right of the frame and one in the strip to its left.
 * setTexts supplies the strings and the frame, and the size and color setters change fields that
 * onDraw reads before requesting a redraw.
 */
package com.alrodor.sdklibrary.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.alrodor.sdklibrary.util.DisplayUtil;

public class IDVCaptureFrameView extends View {
    private Paint maskPaint;
    private int roundColor = 0XFFFFFFFF;
    private float topTextSize = 17f;
    private float bottomTextSize = 19f;
    private String topText;
    private String bottomText;
    private Paint topTextPaint;
    private Paint bottomTextPaint;
    private RectF frameRect;
    private int screenHeight;
    private int screenWidth;
    private Context context;


    public IDVCaptureFrameView(Context context) {
        this(context, null);
    }

    /**
     * The context must be an Activity, because it is cast for the screen-height lookup.
     */
    public IDVCaptureFrameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        screenHeight = DisplayUtil.getScreenHeight((Activity)context);
        screenWidth = DisplayUtil.getScreenWidth(context);
        // Default window: 200 px in from the left and right edges and 200 dp in from the top and
        // bottom; setTexts replaces it.
        frameRect = new RectF(200,DisplayUtil.dpToPx(this.context,200), screenWidth-200, screenHeight- DisplayUtil.dpToPx(this.context, 200));

    }

    /**
     * Rotating around (x, y) and rotating back afterwards leaves the canvas unrotated for later
     * drawing; with angle 0 the text is drawn plainly.
     */
    private void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {

        if (angle != 0) {
            canvas.rotate( angle, x, y);
        }
        canvas.drawText(text, x, y, paint);
        if (angle != 0) {
            canvas.rotate(-angle, x, y);
        }
    }

    // 設定上下文字與框的位置
    public void setTexts(String topText, String bottomText,RectF frameRect) {
        this.topText = topText;
        this.bottomText = bottomText;
        this.frameRect = frameRect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing in its own hardware layer lets the CLEAR mode below punch a transparent hole, so
        // whatever lies beneath the view shows through instead of black.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        // Alpha 102 of 255 gives about 40 percent black across the whole screen.
        maskPaint.setARGB(102, 0, 0, 0);
        canvas.drawRect(0, 0, screenWidth, screenHeight, maskPaint);

        maskPaint.setColor(0x00000000);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(frameRect, 40, 40, maskPaint);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        maskPaint = new Paint();
        maskPaint.setColor(roundColor);
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeWidth(8);
        canvas.drawRoundRect(frameRect, 40, 40, maskPaint);

        topTextPaint = new Paint();
        topTextPaint.setStyle(Paint.Style.FILL);
        topTextPaint.setTextSize(DisplayUtil.spToPx(context, topTextSize));
        topTextPaint.setColor(Color.WHITE);

        bottomTextPaint = new Paint();
        bottomTextPaint.setStyle(Paint.Style.FILL);
        bottomTextPaint.setTextSize(DisplayUtil.spToPx(context, bottomTextSize));
        bottomTextPaint.setColor(Color.WHITE);

        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f);

        Paint.FontMetrics topFontMetrics = topTextPaint.getFontMetrics();
        Paint.FontMetrics bottomFontMetrics = bottomTextPaint.getFontMetrics();
        float topTextHeight = topFontMetrics.descent - topFontMetrics.ascent;
        float bottomTextHeight = bottomFontMetrics.descent - bottomFontMetrics.ascent;

        // Both texts must be set through setTexts before the first draw, because they are measured
        // here.
        float topTextWidth = topTextPaint.measureText(topText);
        float bottomTextWidth = bottomTextPaint.measureText(bottomText);

        // Midpoint of the strip between the frame's right edge and the view's right edge, moved
        // left by a quarter of the text height.
        float topTextX = (getWidth() - frameRect.right) / 2f + frameRect.right - topTextHeight / 4;
        // Subtracting half the text width centres the rotated text on the frame's vertical middle:
        // for a frame from y=500 to y=1500 and a 300 px wide text, Y is 850 and the text runs down
        // to 1150, centred on 1000.
        float topTextY = (frameRect.bottom - frameRect.top) / 2f + frameRect.top - topTextWidth / 2;
        // Midpoint of the strip left of the frame, with the same quarter-height shift.
        float bottomTextX = frameRect.left / 2f - bottomTextHeight / 4;
        float bottomTextY = (frameRect.bottom - frameRect.top) / 2f + frameRect.top - bottomTextWidth / 2;

        float angle = 90;
        drawRotatedText(canvas, topText, topTextX, topTextY, topTextPaint, angle);
        drawRotatedText(canvas, bottomText, bottomTextX, bottomTextY, bottomTextPaint, angle);

    }

    public void setBottomTextSize(float bottomTextSize) {
        this.bottomTextSize = bottomTextSize;
        invalidate();
    }

    public void setRoundColor(int roundColor) {
        this.roundColor = roundColor;
        invalidate();
    }

    public void setTopTextSize(float topTextSize) {
        this.topTextSize = topTextSize;
        invalidate();
    }

}
