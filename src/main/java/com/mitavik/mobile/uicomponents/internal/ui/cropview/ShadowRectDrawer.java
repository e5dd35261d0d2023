/*
 * Paints a soft drop shadow around a rectangle using eight GradientDrawables that the constructor
 * builds once. Four linear strips run along the edges and fade from translucent black to
 * transparent, and four radial pieces fill the corners. draw() only moves the drawables' bounds to
 * the given coordinates and paints them, strips first and then corners. All pieces share one
 * reach, mRadius, and one downward offset, mDeltaY, so the shadow sits slightly low. Because of
 * that offset the top and bottom strips differ in length, and their start alpha is rescaled so
 * each fades at the same rate per pixel.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public class ShadowRectDrawer {

    /**
     * Peak alpha of the shadow black, out of 255. Corner pieces use it unchanged; edge strips
     * rescale it through getStartShadowColor.
     */
    private static final int DEFAULT_BLACK_ALPHA = 50;
    /**
     * Shadow reach: 10 dp converted with the system display density and truncated to whole pixels,
     * for example 20 at density 2.
     */
    private final int mRadius = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * Integer third of the radius that shifts the whole shadow down; a radius of 20 gives 6.
     */
    private final int mDeltaY = mRadius / 3;
    private GradientDrawable mLinearTopBottomGradientDrawable;
    private GradientDrawable mLinearBottomTopGradientDrawable;
    private GradientDrawable mLinearLeftRightGradientDrawable;
    private GradientDrawable mLinearRightLeftGradientDrawable;
    private GradientDrawable mRadiantRightBottomGradientDrawable;
    private GradientDrawable mRadiantRightTopGradientDrawable;
    private GradientDrawable mRadiantLeftBottomGradientDrawable;
    private GradientDrawable mRadiantLeftTopGradientDrawable;

    public ShadowRectDrawer() {
        initializeLinearGradients();
        initializeRadiantGradients();
    }

    /**
     * Bounds are reset on every call, so the same drawables can shade rectangles of any size. Side
     * strips run from bottom + mDeltaY to top + mDeltaY, which shifts them by the same offset as
     * the corner pieces.
     */
    private void drawLinearGradients(@NonNull Canvas canvas, int left, int bottom, int right, int top) {

        mLinearTopBottomGradientDrawable.setBounds(left, top, right, top + mRadius + mDeltaY);
        mLinearTopBottomGradientDrawable.draw(canvas);

        // The top strip is mRadius + mDeltaY tall and this one is mRadius - mDeltaY, 26 and 14 px
        // at radius 20. These lengths match the alphas their colors were scaled to.
        mLinearBottomTopGradientDrawable.setBounds(left, bottom - mRadius + mDeltaY, right, bottom);
        mLinearBottomTopGradientDrawable.draw(canvas);

        mLinearLeftRightGradientDrawable.setBounds(right, bottom + mDeltaY, right + mRadius, top + mDeltaY);
        mLinearLeftRightGradientDrawable.draw(canvas);

        mLinearRightLeftGradientDrawable.setBounds(left - mRadius, bottom + mDeltaY, left, top + mDeltaY);
        mLinearRightLeftGradientDrawable.draw(canvas);
    }

    /**
     * Each corner is an mRadius square beside the right or left edge, placed just past one end of
     * a side strip (top + mDeltaY or bottom + mDeltaY - mRadius) so the shadow closes around the
     * corner.
     */
    private void drawRadiantGradients(@NonNull Canvas canvas, int left, int bottom, int right, int top) {

        mRadiantRightBottomGradientDrawable.setBounds(right, top + mDeltaY, right + mRadius, top + mRadius + mDeltaY);
        mRadiantRightBottomGradientDrawable.draw(canvas);

        mRadiantRightTopGradientDrawable.setBounds(right, bottom + mDeltaY - mRadius, right + mRadius, bottom + mDeltaY);
        mRadiantRightTopGradientDrawable.draw(canvas);

        mRadiantLeftBottomGradientDrawable.setBounds(left - mRadius, top + mDeltaY, left, top + mRadius + mDeltaY);
        mRadiantLeftBottomGradientDrawable.draw(canvas);

        mRadiantLeftTopGradientDrawable.setBounds(left - mRadius, bottom + mDeltaY - mRadius, left, bottom + mDeltaY);
        mRadiantLeftTopGradientDrawable.draw(canvas);
    }

    /**
     * Scales DEFAULT_BLACK_ALPHA by (radius + deltaY) / radius so strips longer or shorter than
     * the radius keep the same fade per pixel. With radius 20 this gives alpha 65 for deltaY 6, 35
     * for -6 and 50 for 0.
     */
    @ColorInt
    private int getStartShadowColor(int radius, int deltaY) {

        return Color.argb((int) (((float) (radius + deltaY) * DEFAULT_BLACK_ALPHA) / (float) radius), 0, 0, 0);
    }

    private void initializeLinearGradients() {

        // Each gradient runs from the scaled black at the rectangle edge to color 0, fully
        // transparent, at the outer end.
        int colors[] = {
                getStartShadowColor(mRadius, mDeltaY),
                0,
        };
        mLinearTopBottomGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        mLinearTopBottomGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        colors = new int[]{
                getStartShadowColor(mRadius, -mDeltaY),
                0,
        };
        mLinearBottomTopGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        mLinearBottomTopGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);


        colors = new int[]{
                getStartShadowColor(mRadius, 0),
                0,
        };
        mLinearLeftRightGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        mLinearLeftRightGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        colors = new int[]{
                getStartShadowColor(mRadius, 0),
                0,
        };
        mLinearRightLeftGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        mLinearRightLeftGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    private void initializeRadiantGradients() {

        // All four corners share this array and start at the unscaled alpha, because they reach
        // exactly mRadius in each direction.
        int colors[] = {
                Color.argb(DEFAULT_BLACK_ALPHA, 0, 0, 0),
                0,
        };

        // Gradient centers are fractions of the bounds. Each corner is centered on the square's
        // corner that meets the rectangle edge and the end of a side strip, and it fades out over
        // mRadius.
        mRadiantRightBottomGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        mRadiantRightBottomGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mRadiantRightBottomGradientDrawable.setGradientRadius(mRadius);
        mRadiantRightBottomGradientDrawable.setGradientCenter(0, 0);

        mRadiantRightTopGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
        mRadiantRightTopGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mRadiantRightTopGradientDrawable.setGradientRadius(mRadius);
        mRadiantRightTopGradientDrawable.setGradientCenter(0, 1);

        mRadiantLeftBottomGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
        mRadiantLeftBottomGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mRadiantLeftBottomGradientDrawable.setGradientRadius(mRadius);
        mRadiantLeftBottomGradientDrawable.setGradientCenter(1, 0);

        mRadiantLeftTopGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        mRadiantLeftTopGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mRadiantLeftTopGradientDrawable.setGradientRadius(mRadius);
        mRadiantLeftTopGradientDrawable.setGradientCenter(1, 1);
    }

    /**
     * Coordinates come in the order left, bottom, right, top, and both helpers expect that same
     * order.
     */
    public void draw(@NonNull Canvas canvas, int left, int bottom, int right, int top) {
        drawLinearGradients(canvas, left, bottom, right, top);
        drawRadiantGradients(canvas, left, bottom, right, top);
    }
}
