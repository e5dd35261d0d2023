/*
 * Animates the rings by changing state inside onDraw. rings holds each ring's distance beyond the
 * core radius. Every draw paints the rings with an alpha that fades as they grow and moves each
 * one out by RING_STEP. While diffusing, it then adds a ring or drops the oldest and schedules the
 * next draw in 30 ms. start resets to one ring at the core; stop clears the rings and leaves only
 * the static core.
 */
package com.brilalix.com.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The speech dialog's microphone: a filled core circle with an image, and rings that spread
 * out from it while it is diffusing (listening).
 */
public class DiffuseView extends View {

    private static final int RING_STEP = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> rings = new ArrayList<>();
    private int mCoreRadius = 60;
    private Bitmap coreImage;
    private boolean diffusing;

    public DiffuseView(Context context) {
        super(context);
    }

    public DiffuseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCoreRadius(int radius) {
        mCoreRadius = radius;
        invalidate();
    }

    public int getmCoreRadius() {
        return mCoreRadius;
    }

    public void setCoreImage(int resId) {
        coreImage = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void start() {
        diffusing = true;
        rings.clear();
        rings.add(0);
        invalidate();
    }

    public void stop() {
        diffusing = false;
        rings.clear();
        invalidate();
    }

    public boolean isDiffusing() {
        return diffusing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Rings fade out by the view's shorter half-side. For example, a 400x400 view with core 60
        // gives maxRing 140, and a ring 70 px out is drawn at alpha 255 - 255*70/140 = 128.
        int maxRing = (int) (Math.min(cx, cy) - mCoreRadius);
        for (int i = 0; i < rings.size(); i++) {
            int ring = rings.get(i);
            int alpha = maxRing <= 0 ? 0 : Math.max(0, 255 - 255 * ring / maxRing);
            paint.setColor(Color.argb(alpha, 0xC0, 0x1F, 0x2E));
            canvas.drawCircle(cx, cy, mCoreRadius + ring, paint);
            rings.set(i, ring + RING_STEP);
        }
        paint.setColor(Color.rgb(0xC0, 0x1F, 0x2E));
        canvas.drawCircle(cx, cy, mCoreRadius, paint);
        if (coreImage != null) {
            canvas.drawBitmap(coreImage, cx - coreImage.getWidth() / 2f, cy - coreImage.getHeight() / 2f, null);
        }
        if (diffusing) {
            // A new ring starts once the newest passes a third of maxRing (46 px in that example);
            // the oldest is removed once it is past maxRing.
            if (!rings.isEmpty() && rings.get(rings.size() - 1) > maxRing / 3) {
                rings.add(0);
            }
            if (!rings.isEmpty() && rings.get(0) > maxRing) {
                rings.remove(0);
            }
            postInvalidateDelayed(30);
        }
    }
}
