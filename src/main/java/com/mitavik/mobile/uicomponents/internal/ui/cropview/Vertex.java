/*
 * Holds one crop point in image coordinates, with a shared Appearance that sets its circle radius,
 * border and colors. Callers move it with moveTo or translate, hit-test it with contains, and draw
 * it through a matrix that maps image coordinates to the screen. While setPressed(true) is in
 * effect, draw uses the pressed color. The copy constructor copies the point but shares the
 * Appearance, so a copy can move on its own while its styling stays common.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.annotation.NonNull;

public class Vertex {

    /**
     * State set used to look up the pressed color in the color state list.
     */
    private static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};

    /**
     * Scratch buffer reused by draw, so mapping the point does not allocate on every frame.
     */
    private final float[] mPts = new float[2];

    private final PointF point;

    private final Appearance appearance;

    private boolean pressed;

    public Vertex(@NonNull PointF point, @NonNull Appearance appearance) {
        this.point = point;
        this.appearance = appearance;
    }

    Vertex(@NonNull Vertex vertex) {
        this(new PointF(vertex.point.x, vertex.point.y), vertex.appearance);
    }

    /**
     * Measures in the vertex's own coordinates, before any matrix is applied. The hit radius is
     * vertexRadius plus touchSlop.
     */
    public boolean contains(float x, float y, int touchSlop) {
        return GeometryUtils.getDistance(point.x, point.y, x, y) <= appearance.vertexRadius + touchSlop;
    }

    public void draw(@NonNull Canvas canvas, @NonNull Matrix matrix, @NonNull Paint paint) {

        mPts[0] = point.x;
        mPts[1] = point.y;

        // The center is mapped by the matrix but the radius is not, so the circle keeps its
        // on-screen size at any zoom.
        matrix.mapPoints(mPts);
        float x = mPts[0];
        float y = mPts[1];

        ColorStateList colorStateList = appearance.vertexColorStateList;
        int color = colorStateList.getDefaultColor();
        // Keeps the default color when the list has no pressed entry.
        if (pressed) {
            color = colorStateList.getColorForState(PRESSED_STATE_SET, color);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, appearance.vertexRadius, paint);

        // The border is stroked over the fill with the same paint, and the paint is left in stroke
        // style afterward.
        if (appearance.vertexBorderWidth != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(appearance.vertexBorderWidth);
            paint.setColor(appearance.vertexBorderColor);
            canvas.drawCircle(x, y, appearance.vertexRadius, paint);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vertex vertex = (Vertex) o;

        // Equality uses only the current position and radius. A vertex that moves stops equaling
        // its former position, and its hash changes with it.
        return point.equals(vertex.point) && appearance.vertexRadius == vertex.appearance.vertexRadius;
    }

    @Override
    public int hashCode() {
        int result = point.hashCode();
        result = 31 * result + appearance.vertexRadius;
        return result;
    }

    public void moveTo(float x, float y) {
        point.x = x;
        point.y = y;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void translate(float dx, float dy) {
        point.x += dx;
        point.y += dy;
    }

    public float x() {
        return point.x;
    }

    public float y() {
        return point.y;
    }

    static class Appearance {
        public int vertexRadius;
        public int vertexBorderWidth;
        public int vertexBorderColor;
        public ColorStateList vertexColorStateList;
    }
}
