/*
 * Holds the crop polygon in image coordinates by copying the integer corner points to floats,
 * wrapping each in a Vertex and linking consecutive vertices with Edges, with the last closing
 * back to the first. Hit tests (contains, findVertex, findEdge, inside) and moves (translate,
 * normalize, setFullImageVertices) all work on those same Vertex objects. draw takes a matrix from
 * image to canvas coordinates and paints in a fixed order: the tint outside the image rectangle,
 * the optional shadow, the edges, and the vertices last so they sit on top.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class CropEdges {

    /**
     * A copy of the image size that bounds contains, the outer tint path and the shadow rectangle.
     */
    private final SizeF size;
    private final PointF[] points;
    private final List<Vertex> vertices;
    private final List<Edge> edges;
    /**
     * Rebuilt from size on every draw, then mapped into transformedDrawableOuterPath, which is
     * what gets painted.
     */
    private final Path drawableOuterPath;
    private final Path transformedDrawableOuterPath;
    private final Appearance appearance;
    private final ShadowRectDrawer shadowRectDrawer;
    private final RectF transformedShadowRect;

    public CropEdges(@NonNull Point[] points, @NonNull SizeF size,
                     @NonNull Appearance appearance) {
        // Both points and size are copied, so later changes to the caller's objects do not reach
        // this polygon.
        this.points = copyPointsToFloat(points);
        this.size = new SizeF(size.getWidth(), size.getHeight());
        this.appearance = appearance;
        vertices = new ArrayList<>();
        edges = new ArrayList<>();
        // Must run after the vertex and edge lists exist, because it fills them.
        setupVertices();

        drawableOuterPath = new Path();
        // INVERSE_WINDING makes filling this rectangle cover everything outside it rather than
        // inside.
        drawableOuterPath.setFillType(Path.FillType.INVERSE_WINDING);
        transformedDrawableOuterPath = new Path();

        shadowRectDrawer = new ShadowRectDrawer();
        transformedShadowRect = new RectF();
    }

    /**
     * Tests the slop-expanded image rectangle, not the polygon; for width 100 and slop 10, x
     * passes from -10 up to, but not including, 110.
     */
    public boolean contains(float x, float y, int touchSlop) {
        return x >= -touchSlop && y >= -touchSlop && x < size.getWidth() + touchSlop &&
                y < size.getHeight() + touchSlop;
    }

    public void draw(@NonNull Canvas canvas, @NonNull Matrix matrix,
                     @NonNull Paint workingPaint) {
        drawDrawableOuterPath(canvas, matrix, workingPaint);

        if (appearance.shouldDrawShadow) {
            drawShadow(canvas, matrix);
        }

        drawEdges(canvas, matrix, workingPaint);
        drawVertices(canvas, matrix, workingPaint);
    }

    @Nullable
    public Edge findEdge(float x, float y, int touchSlop) {
        // Searches from the end of the list, so where hit areas overlap, the later edge wins;
        // findVertex does the same.
        for (int i = edges.size() - 1; i >= 0; i--) {
            Edge edge = edges.get(i);
            if (edge.contains(x, y, touchSlop)) {
                return edge;
            }
        }
        return null;
    }

    @Nullable
    public Vertex findVertex(float x, float y, int touchSlop) {
        for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex vertex = vertices.get(i);
            if (vertex.contains(x, y, touchSlop)) {
                return vertex;
            }
        }
        return null;
    }

    @NonNull
    public List<Point> getPoints() {
        List<Point> result = new ArrayList<>();
        for (PointF pointF : this.points) {
            Point point = new Point(Math.round(pointF.x), Math.round(pointF.y));
            result.add(point);
        }
        return result;
    }

    @NonNull
    public SizeF getSize() {
        return size;
    }

    @NonNull
    public List<Vertex> getVertices() {
        return vertices;
    }

    // Winding number test of the point against the polygon formed by the vertices
    public boolean inside(float x, float y) {
        int count = vertices.size();
        int windingNumber = 0;

        for (int i = 0; i < count; i++) {
            Vertex current = vertices.get(i);
            Vertex next =
                    vertices.get((i + 1) % count);
            // An edge crossing upward past the point adds one when the point is on its left, and a
            // downward crossing subtracts one when it is on the right. The half-open test (<= y
            // and then > y) counts a vertex lying at exactly the point's height for one edge only.
            // A total of zero means outside.
            if (current.y() <= y) {
                if (next.y() > y) {
                    if (isLeftOf(current, next, x, y) > 0) {
                        windingNumber++;
                    }
                }
            } else {
                if (next.y() <= y) {
                    if (isLeftOf(current, next, x, y) < 0) {
                        windingNumber--;
                    }
                }
            }
        }
        return windingNumber != 0;
    }

    // Rotates the vertex order so that the upper of the two leftmost vertices is at index 1
    public void normalize() {
        int count = vertices.size();

        Vertex leftmostVertex = vertices.get(0);
        int leftmostIndex = 0;
        for (int i = 1; i < count; ++i) {
            Vertex vertex = vertices.get(i);

            // The strict comparison keeps the earliest vertex when x values tie.
            if (vertex.x() < leftmostVertex.x()) {
                leftmostVertex = vertex;
                leftmostIndex = i;
            }
        }

        int previousIndex = (leftmostIndex + count - 1) % count;
        int nextIndex = (leftmostIndex + 1) % count;
        Vertex neighbourVertex = vertices.get(previousIndex);
        Vertex nextVertex = vertices.get(nextIndex);

        // The neighbour with the smaller x is taken as the second leftmost vertex, and only the
        // two adjacent vertices are considered.
        int workingVertexNum = previousIndex;
        if (nextVertex.x() < neighbourVertex.x()) {
            neighbourVertex = nextVertex;
            workingVertexNum = nextIndex;
        }

        // A smaller y is higher on screen; on a tie the neighbour stays the working vertex.
        if (leftmostVertex.y() < neighbourVertex.y()) {
            workingVertexNum = leftmostIndex;
        }

        List<PointF> newPositions = new ArrayList<>();
        if (workingVertexNum == 1) {
            return;
        }

        for (int i = 0; i < count; ++i) {
            // Rotates so that the working vertex lands at index 1; with four vertices and working
            // index 3, the new order is old 2, 3, 0, 1.
            int sourceIndex = (workingVertexNum + i + count - 1) % count;
            Vertex source = vertices.get(sourceIndex);
            PointF position = new PointF(source.x(), source.y());
            newPositions.add(position);
        }

        // The coordinates are moved into the existing Vertex objects instead of reordering the
        // list, so each object keeps its identity but may now sit at a different corner.
        for (int i = 0; i < count; i++) {
            Vertex vertex = vertices.get(i);
            PointF position = newPositions.get(i);
            vertex.moveTo(position.x, position.y);
        }

        invalidateEdges();
    }

    public void setFullImageVertices() {
        // Assumes at least four vertices and sets them to bottom-left, top-left, top-right and
        // bottom-right, inset to width - 1 and height - 1, which puts top-left at index 1 as
        // normalize does.
        vertices.get(0).moveTo(0, size.getHeight() - 1);
        vertices.get(1).moveTo(0, 0);
        vertices.get(2).moveTo(size.getWidth() - 1, 0);
        vertices.get(3).moveTo(size.getWidth() - 1, size.getHeight() - 1);
    }

    /**
     * Applies no bounds check; AreaDraggable limits the delta before calling this.
     */
    public void translate(float dx, float dy) {
        for (Vertex vertex : vertices) {
            vertex.translate(dx, dy);
        }
    }

    private PointF[] copyPointsToFloat(@NonNull Point[] points) {
        PointF[] result = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = new PointF(points[i]);
        }
        return result;
    }

    private void setupVertices() {
        Vertex.Appearance vertexAppearance = appearance.vertexAppearance;
        for (PointF point : points) {
            Vertex vertex = new Vertex(point, vertexAppearance);
            vertices.add(vertex);
        }
        invalidateEdges();
    }

    private void invalidateEdges() {
        edges.clear();
        Edge.Appearance edgeAppearance = appearance.edgeAppearance;
        int count = vertices.size();
        for (int i = 0; i < count; i++) {
            Vertex start = vertices.get(i);
            Vertex end = vertices.get((i + 1) % count);
            edges.add(new Edge(start, end, edgeAppearance));
        }
    }

    // Positive if the point lies to the left of the line from p1 to p2, negative if to the right
    private float isLeftOf(@NonNull Vertex p1, @NonNull Vertex p2, float x, float y) {
        // This is a cross product; for p1 (0,0), p2 (10,0) and point (5,5) it gives 10*5 - 5*0 =
        // 50.
        return (p2.x() - p1.x()) * (y - p1.y()) - (x - p1.x()) * (p2.y() - p1.y());
    }

    private void drawDrawableOuterPath(@NonNull Canvas canvas, @NonNull Matrix matrix,
                                       @NonNull Paint workingPaint) {
        prepareDrawableOuterPathToBeDrawn(matrix);
        workingPaint.setColor(appearance.outsideDrawableTintColor);
        workingPaint.setStyle(Paint.Style.FILL);
        drawPathEfficient(canvas, workingPaint, transformedDrawableOuterPath);
    }

    private void drawEdges(@NonNull Canvas canvas, @NonNull Matrix matrix,
                           @NonNull Paint workingPaint) {
        for (Edge edge : edges) {
            edge.draw(canvas, matrix, workingPaint);
        }
    }

    private void drawPathEfficient(@NonNull Canvas canvas, @NonNull Paint paint,
                                   @NonNull Path path) {
        // With hardware acceleration, the path is used as a clip and the whole clip is filled;
        // otherwise the path is drawn directly.
        if (canvas.isHardwareAccelerated()) {
            int saveCount = canvas.save();
            canvas.clipPath(path);
            canvas.drawPaint(paint);
            canvas.restoreToCount(saveCount);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    private void drawShadow(@NonNull Canvas canvas, @NonNull Matrix matrix) {
        prepareTransformedShadowRect(matrix);
        // The casts truncate the mapped float bounds toward zero.
        int left = (int) transformedShadowRect.left;
        int top = (int) transformedShadowRect.top;
        int right = (int) transformedShadowRect.right;
        int bottom = (int) transformedShadowRect.bottom;
        shadowRectDrawer.draw(canvas, left, top, right, bottom);
    }

    private void drawVertices(@NonNull Canvas canvas, @NonNull Matrix matrix,
                              @NonNull Paint workingPaint) {
        for (Vertex vertex : vertices) {
            vertex.draw(canvas, matrix, workingPaint);
        }
    }

    private void prepareDrawableOuterPathToBeDrawn(@NonNull Matrix matrix) {
        drawableOuterPath.reset();
        drawableOuterPath.moveTo(0, 0);
        drawableOuterPath.lineTo(size.getWidth(), 0);
        drawableOuterPath.lineTo(size.getWidth(), size.getHeight());
        drawableOuterPath.lineTo(0, size.getHeight());
        drawableOuterPath.close();

        drawableOuterPath.transform(matrix, transformedDrawableOuterPath);
    }

    private void prepareTransformedShadowRect(@NonNull Matrix matrix) {
        transformedShadowRect.left = 0;
        transformedShadowRect.right = size.getWidth();

        transformedShadowRect.top = 0;
        transformedShadowRect.bottom = size.getHeight();
        // mapRect stores the bounding box of the mapped rectangle, so a rotation yields an
        // enclosing axis-aligned rectangle.
        matrix.mapRect(transformedShadowRect);
    }

    /**
     * A mutable holder: the vertex and edge appearances are read once when the polygon is built,
     * while the tint colour and shadow flag are read on every draw.
     */
    public static class Appearance {
        public Vertex.Appearance vertexAppearance;
        public Edge.Appearance edgeAppearance;
        public int outsideDrawableTintColor;
        public boolean shouldDrawShadow;
    }
}
