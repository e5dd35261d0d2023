/*
 * Draws the scanner overlay itself and turns taps on its two icons into TorchClickListener and
 * AlbumClickListener calls. The layout is recomputed on every draw from the view size through
 * getFrame. The icon rectangles are set while drawing, so the hit test in onTouchEvent uses where
 * the icons were last drawn. An icon that was never set is neither drawn nor clickable.
 */
package com.brilalix.com.utils.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The scanner's overlay: the screen dimmed round the scan frame, its labels above and below,
 * and the torch and album buttons under it.
 */
public class ViewfinderView extends View {

    public interface TorchClickListener {
        void onTorchClick();
    }

    public interface AlbumClickListener {
        void onAlbumClick();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every getFrame call, so a Rect returned earlier changes when the next call
     * recomputes it.
     */
    private final Rect frame = new Rect();
    /**
     * Set in onDraw and read in onTouchEvent; empty until the first draw with that icon.
     */
    private final Rect torchRect = new Rect();
    private final Rect albumRect = new Rect();
    private String labelText = "";
    private String labelTitle = "";
    private String labelTopTitle = "";
    private Bitmap torchIcon;
    private Bitmap albumIcon;
    private TorchClickListener torchClickListener;
    private AlbumClickListener albumClickListener;

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabelText(String text) {
        labelText = text;
        invalidate();
    }

    public void setLabelTitle(String title) {
        labelTitle = title;
        invalidate();
    }

    public void setLabelTopTitle(String title) {
        labelTopTitle = title;
        invalidate();
    }

    public void setTorchId(int resId) {
        torchIcon = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setAlbumId(int resId) {
        albumIcon = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setOnTorchClickListener(TorchClickListener listener) {
        torchClickListener = listener;
    }

    public void setOnAlbumClickListener(AlbumClickListener listener) {
        albumClickListener = listener;
    }

    /** The square in the middle where a code is read. */
    public Rect getFrame() {
        // Example: a 1080x1920 view gives a 648 px square at left 216, top 636.
        int size = Math.min(getWidth(), getHeight()) * 3 / 5;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        frame.set(left, top, left + size, top + size);
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect f = getFrame();
        // Four rectangles, above, left of, right of and below the frame, dim everything but the
        // frame with half-opaque black.
        paint.setColor(Color.argb(0x80, 0, 0, 0));
        canvas.drawRect(0, 0, getWidth(), f.top, paint);
        canvas.drawRect(0, f.top, f.left, f.bottom, paint);
        canvas.drawRect(f.right, f.top, getWidth(), f.bottom, paint);
        canvas.drawRect(0, f.bottom, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text scales with the frame: 648 / 14 is about 46 px. The top title sits 2.5 text heights
        // above the frame, the title one text height above it, and the label 1.5 text heights
        // below it.
        paint.setTextSize(f.width() / 14f);
        canvas.drawText(labelTopTitle, getWidth() / 2f, f.top - paint.getTextSize() * 2.5f, paint);
        canvas.drawText(labelTitle, getWidth() / 2f, f.top - paint.getTextSize(), paint);
        canvas.drawText(labelText, getWidth() / 2f, f.bottom + paint.getTextSize() * 1.5f, paint);
        // Icons start three text heights under the frame at their bitmap pixel size: the torch
        // flush with the frame's left edge, the album flush with its right edge.
        int iconTop = f.bottom + (int) (paint.getTextSize() * 3);
        if (torchIcon != null) {
            torchRect.set(f.left, iconTop, f.left + torchIcon.getWidth(), iconTop + torchIcon.getHeight());
            canvas.drawBitmap(torchIcon, null, torchRect, null);
        }
        if (albumIcon != null) {
            albumRect.set(f.right - albumIcon.getWidth(), iconTop, f.right, iconTop + albumIcon.getHeight());
            canvas.drawBitmap(albumIcon, null, albumRect, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger's release triggers a click.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (torchIcon != null && torchRect.contains(x, y) && torchClickListener != null) {
                torchClickListener.onTorchClick();
                return true;
            }
            if (albumIcon != null && albumRect.contains(x, y) && albumClickListener != null) {
                albumClickListener.onAlbumClick();
                return true;
            }
        }
        // Every touch is consumed, so views beneath the overlay never receive touches that land on
        // it.
        return true;
    }
}
