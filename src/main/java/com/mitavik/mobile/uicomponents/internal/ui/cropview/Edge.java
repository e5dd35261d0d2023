/*
 * Draws one side of the crop outline and hit-tests touches against it. It holds its two Vertex
 * objects by reference, so translate and setPressed act on vertices that other holders share. draw
 * maps the vertices through the given Matrix and paints an outer stroke and an inner line between
 * them. It then paints a rounded-rect handle at the midpoint, rotated to follow the edge. One
 * Paint serves every step, so each helper sets the color, style and width it needs, and a reused
 * point buffer, rect and center carry values from one step to the next.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

public class Edge {
    private static final int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};

    private final Vertex startVertex;
    private final Vertex endVertex;
    private final boolean horizontal;

    private final RectF roundRect = new RectF();
    private final PointF center = new PointF();
    /**
     * Scratch buffer for Matrix.mapPoints. It holds the mapped line ends as x0,y0,x1,y1 while the
     * line draws; configureRoundRect then overwrites the first pair with the mapped midpoint.
     */
    private final float[] points = new float[4];
    private boolean pressed;

    private final Appearance appearance;

    public Edge(@NonNull Vertex startVertex, @NonNull Vertex endVertex, @NonNull Appearance appearance) {
        this.startVertex = startVertex;
        this.endVertex = endVertex;
        this.appearance = appearance;
        // Fixed at construction and not recomputed when the vertices later move. For example,
        // (0,0)-(10,3) has |dx| 10 > |dy| 3, so it is horizontal, while a tie such as (0,0)-(4,4)
        // counts as not horizontal.
        this.horizontal = Math.abs(this.startVertex.x() - this.endVertex.x()) >
                Math.abs(this.startVertex.y() - this.endVertex.y());
    }

    /**
     * Takes the midpoint in vertex space, maps it to screen space, and only then adds the size, so
     * the handle keeps its pixel size at any matrix scale. For (0,0)-(10,0), an identity matrix,
     * width 40 and height 10, the center is (5,0) and the rect is (-15,-5,25,5).
     */
    private void configureRoundRect(@NonNull Matrix matrix) {
        points[0] = (startVertex.x() +
                endVertex.x()) / 2.0f;

        points[1] = (startVertex.y() +
                endVertex.y()) / 2.0f;

        matrix.mapPoints(points);
        center.x = points[0];
        center.y = points[1];

        roundRect.left = center.x - (appearance.edgeRoundRectWidth / 2.0f);
        roundRect.top = center.y - (appearance.edgeRoundRectHeight / 2.0f);
        roundRect.right = center.x + (appearance.edgeRoundRectWidth / 2.0f);
        roundRect.bottom = center.y + (appearance.edgeRoundRectHeight / 2.0f);
    }

    private void drawCropEdgesOutStroke(@NonNull Canvas canvas, @NonNull Paint paint) {
        paint.setColor(appearance.edgesOutStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(appearance.edgesOutStrokeWidth);
        canvas.drawLines(points, paint);
    }

    private void drawEdgeInnerLine(@NonNull Canvas canvas, @NonNull Paint paint) {
        ColorStateList edgeColorStateList = appearance.edgeColorStateList;
        int defaultColor = edgeColorStateList.getDefaultColor();
        // Uses the default color when the edge is not pressed or when the list has no pressed
        // entry.
        int edgeColor = pressed ? edgeColorStateList.getColorForState(PRESSED_STATE_SET, defaultColor) : defaultColor;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(edgeColor);
        paint.setStrokeWidth(appearance.edgeBorderWidth);
        canvas.drawLines(points, paint);
    }

    private void drawEdgeLine(@NonNull Canvas canvas, @NonNull Matrix matrix, @NonNull Paint paint) {
        points[0] = startVertex.x();
        points[1] = startVertex.y();
        points[2] = endVertex.x();
        points[3] = endVertex.y();

        matrix.mapPoints(points);
        drawCropEdgesOutStroke(canvas, paint);
        drawEdgeInnerLine(canvas, paint);
    }

    private void drawRoundRect(@NonNull Canvas canvas, @NonNull Matrix matrix, @NonNull Paint paint) {
        configureRoundRect(matrix);

        float x = startVertex.x() - endVertex.x();
        float y = startVertex.y() - endVertex.y();
        // The angle comes from the unmapped vertices, with atan2 given (dx, dy) in swapped order.
        // For start (0,0) and end (10,0) it is 90 − (−90) = 180 degrees; for end (0,10) it is 90 −
        // 180 = −90. Either way the rect's width runs along the edge.
        float angle = 90 - (float) Math.toDegrees((float) Math.atan2(x, y));

        // save/restore confines the rotation to the handle, so later drawing on this canvas is not
        // rotated.
        canvas.save();
        canvas.rotate(angle, center.x, center.y);
        drawRoundRectFill(canvas, paint);
        drawRoundRectStroke(canvas, paint);
        canvas.restore();
    }

    private void drawRoundRectFill(@NonNull Canvas canvas, @NonNull Paint paint) {
        paint.setColor(appearance.edgeRoundRectFillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(roundRect, appearance.edgeRoundRectRoundRadius,
                appearance.edgeRoundRectRoundRadius, paint);
    }

    private void drawRoundRectStroke(@NonNull Canvas canvas, @NonNull Paint paint) {
        paint.setColor(appearance.edgeRoundRectStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(appearance.edgeRoundRectStrokeWidth);
        canvas.drawRoundRect(roundRect, appearance.edgeRoundRectRoundRadius,
                appearance.edgeRoundRectRoundRadius, paint);
    }

    /**
     * Measures distance to the infinite line through both vertices, not to the segment, in
     * unmapped coordinates, so a point past either end can still hit. If the vertices coincide,
     * the distance is NaN or infinite and the result is false.
     */
    public boolean contains(float x, float y, int hitSlop) {
        return GeometryUtils.getDistanceFromLine(startVertex, endVertex, x, y) <= hitSlop;
    }

    public void draw(@NonNull Canvas canvas, @NonNull Matrix matrix, @NonNull Paint paint) {
        drawEdgeLine(canvas, matrix, paint);
        drawRoundRect(canvas, matrix, paint);
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Edge edge = (Edge) o;
        return startVertex.equals(edge.startVertex) &&
                endVertex.equals(edge.endVertex) && horizontal == edge.horizontal;
    }

    @NonNull
    public Vertex getEndVertex() {
        return endVertex;
    }

    @NonNull
    public Vertex getStartVertex() {
        return startVertex;
    }

    @Override
    public int hashCode() {
        int result = startVertex.hashCode();
        result = 31 * result + endVertex.hashCode();
        result = 31 * result + (horizontal ? 1 : 0);
        return result;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        this.startVertex.setPressed(pressed);
        this.endVertex.setPressed(pressed);
    }

    public void translate(float x, float y) {
        this.startVertex.translate(x, y);
        this.endVertex.translate(x, y);
    }

    /**
     * Style values are read on every draw rather than copied, so a changed field shows on the next
     * draw. Sizes and widths apply in mapped canvas units.
     */
    static class Appearance {
        public int edgeRoundRectWidth;
        public int edgeRoundRectHeight;
        public int edgeRoundRectRoundRadius;
        public int edgeRoundRectFillColor;
        public int edgeRoundRectStrokeColor;
        public int edgeRoundRectStrokeWidth;

        public ColorStateList edgeColorStateList;
        public int edgeTouchSlop;
        public int edgeBorderWidth;

        public int edgesOutStrokeColor;
        public int edgesOutStrokeWidth;
    }


}
