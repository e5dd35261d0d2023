/*
 * Paints Bitmaps onto this TextureView's surface so they fill the view, cropping at most a
 * zoomLimit share of the source and letterboxing the rest. Both synchronized entry points drop
 * null or recycled bitmaps and call drawBitmap. drawBitmap locks the canvas, builds a rotate,
 * scale, mirror and centre matrix, clears to black, draws and posts.
 */
package com.lc.webrtcsdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

public class BitmapRender extends TextureView {

    /**
     * Fraction of the source's overflowing dimension that may be cropped. With 0.1 at most 10% is
     * cut, and any leftover aspect mismatch becomes black bars.
     */
    private float zoomLimit = 0.1f;

    public BitmapRender(Context context) {
        this(context, null);
    }

    public BitmapRender(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitmapRender(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void drawBitmap(int rotation, int mirror, Bitmap bitmap) {
        Canvas canvas = lockCanvas();
        // With no surface available, the frame is logged and skipped, since unlockCanvasAndPost
        // may only follow a successful lock.
        if (canvas == null) {
            Log.i("ANYCHAT", "Invalid canvas!");
        } else {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Matrix matrix = new Matrix();
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            if (rotation != 0) {
                matrix.postRotate((float) rotation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                // The shift returns the rotated bounds to the origin. For 640x480 at 90, they span
                // x 80..560 and y -80..560, and (-80, 80) moves them to 0..480, 0..640.
                if (rotation == 90 || rotation == 270) {
                    matrix.postTranslate(0.5f * (float) (srcHeight - srcWidth), 0.5f * (srcWidth - srcHeight));
                    int temp = srcHeight;
                    srcHeight = srcWidth;
                    srcWidth = temp;
                }
            }
            float offX, offY, limitX, limitY, scale;
            // True when the source is wider in aspect than the canvas. For a 1000x1000 canvas and
            // a 2000x1000 source, offX is 1000, capped to 200, giving offY 222.2, scale 0.556 and
            // a final offX of -55.6.
            if (canvasHeight * srcWidth > canvasWidth * srcHeight) {
                offX = (srcWidth - (float) canvasWidth * srcHeight / (float) canvasHeight);
                limitX = srcWidth * zoomLimit;
                if (offX > limitX) {
                    offX = limitX;
                    offY = 0.5f * (canvasHeight - (float) canvasWidth * srcHeight / (srcWidth - limitX));
                } else {
                    offY = 0;
                }
                scale = (float) canvasWidth / (srcWidth - offX);
                offX = -offX * (float) canvasWidth / (2 * (srcWidth - offX));
            } else {
                offY = (srcHeight - (float) canvasHeight * srcWidth / (float) canvasWidth);
                limitY = srcHeight * zoomLimit;
                if (offY > limitY) {
                    offY = limitY;
                    offX = 0.5f * (canvasWidth - (float) canvasHeight * srcWidth / (srcHeight - limitY));
                } else {
                    offX = 0;
                }
                scale = (float) canvasHeight / (srcHeight - offY);
                offY = -offY * (float) canvasHeight / (2 * (srcHeight - offY));
            }
            // A negative x scale flips the image about x = 0, so it is moved right by its scaled
            // width to return into view.
            if (mirror != 0) {
                matrix.postScale(-scale, scale);
                matrix.postTranslate(srcWidth * scale, 0.0f);
            } else {
                matrix.postScale(scale, scale);
            }
            matrix.postTranslate(offX, offY);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, matrix, paint);
            unlockCanvasAndPost(canvas);
        }
    }

    public synchronized void renderBitmap(Bitmap bitmap, int rotation) {
        if (bitmap != null && !bitmap.isRecycled()) {
            drawBitmap(rotation, 0, bitmap);
        } else {
            return;
        }
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            drawBitmap(0, 0, bitmap);
        } else {
            return;
        }
    }
}
