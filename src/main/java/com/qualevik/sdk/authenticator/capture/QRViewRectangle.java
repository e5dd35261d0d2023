/*
 * Draws four white L-shaped corner brackets just inside the view's edges, like a scanner frame.
 * initialize converts fixed dp sizes to pixels once from the display density. onDraw builds the
 * bracket path on its first call from the view's size at that moment, then redraws the cached
 * path.
 */
package com.qualevik.sdk.authenticator.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class QRViewRectangle extends View {
    Paint paint;

    float density;

    int cornerLength;
    int horizontalInset;
    int verticalInset;
    float strokeWidth;

    final double cornerRadiusDp = 3;
    final double markerInsetDp = 3;

    int innerWidth;
    int innerHeight;

    Path path;


    public QRViewRectangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public QRViewRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public QRViewRectangle(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * At density 2.0 the insets and stroke width become 6 px and each bracket arm 40 px. The int
     * casts truncate, so density 1.5 gives insets of 4 px from 4.5, while the float stroke stays
     * 4.5.
     */
    void initialize(Context context) {
        this.setWillNotDraw(false); // Allows to draw in onDraw() method
        paint = new Paint();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        horizontalInset = (int) (markerInsetDp * density);
        verticalInset = (int) (markerInsetDp * density);
        cornerLength = (int) (20.0F * density);
        strokeWidth = ((float) (markerInsetDp) * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        // Half the stroke plus one, rounded: a 6 px stroke gives round(3.5) = 4. Every bracket is
        // moved outward by this amount, left and up for the top-left one and likewise for the
        // others.
        int fix = Math.round((strokeWidth + 1) / 2);

        // Built only while path is null, so the geometry follows the size at the first draw.
        if (path == null) {
            innerWidth = getWidth() - (horizontalInset * 2);
            innerHeight = getHeight() - (verticalInset * 2);
            path = new Path();

            // Top-left bracket: from the lower end of its vertical arm up to the corner, then
            // right along the top. The other three go clockwise in the same way.
            path.moveTo(horizontalInset - fix, verticalInset + cornerLength - fix);
            path.lineTo(horizontalInset - fix, verticalInset - fix);
            path.lineTo(horizontalInset + cornerLength - fix, verticalInset - fix);

            path.moveTo(horizontalInset + innerWidth - cornerLength + fix, verticalInset - fix);
            path.lineTo(horizontalInset + innerWidth + fix, verticalInset - fix);
            path.lineTo(horizontalInset + innerWidth + fix, verticalInset + cornerLength - fix);

            path.moveTo(horizontalInset + innerWidth + fix, verticalInset + innerHeight - cornerLength + fix);
            path.lineTo(horizontalInset + innerWidth + fix, verticalInset + innerHeight + fix);
            path.lineTo(horizontalInset + innerWidth - cornerLength + fix, verticalInset + innerHeight + fix);

            path.moveTo(horizontalInset + cornerLength - fix, verticalInset + innerHeight + fix);
            path.lineTo(horizontalInset - fix, verticalInset + innerHeight + fix);
            path.lineTo(horizontalInset - fix, verticalInset + innerHeight - cornerLength + fix);
        }


        canvas.drawPath(path, paint);
    }

}
