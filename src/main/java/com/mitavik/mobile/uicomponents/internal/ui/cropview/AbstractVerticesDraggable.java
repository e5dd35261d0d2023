/*
 * Provides the geometry checks shared by draggables that move crop vertices. These checks reject a
 * polygon with a side shorter than a minimum, reject a move that carries a vertex across the line
 * through its neighbours, and clamp a vertex into the image. Both checks walk the vertex list
 * cyclically, so the last vertex pairs with the first.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.util.SizeF;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class AbstractVerticesDraggable implements Draggable {
    /**
     * Returns false at the first side shorter than minimalEdgeLength, including the closing side
     * from the last vertex back to the first; an empty list returns true.
     */
    public boolean isAreaSizeValid(@NonNull List<Vertex> cropVertices, float minimalEdgeLength) {
        int count = cropVertices.size();
        for (int i = 0; i < count; i++) {
            Vertex current = cropVertices.get(i);
            Vertex next = cropVertices.get((i + 1) % count);
            float distance = GeometryUtils.getDistance(current, next);
            if (distance < minimalEdgeLength) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both lists must have the same size and order, since index i in one is compared with index i
     * in the other.
     */
    public boolean isTranslationValid(@NonNull List<Vertex> cropVertices, @NonNull List<Vertex> cropVerticesAfterTranslation) {
        int count = cropVertices.size();
        for (int someInt = 0; someInt < count; someInt++) {
            Vertex start =
                    cropVertices.get((someInt + count - 1) % count);
            Vertex end =
                    cropVertices.get((someInt + 1) % count);
            Vertex checkedVertex = cropVertices.get(someInt);
            float side = GeometryUtils.getValueOnLine(
                    start, end, checkedVertex);

            Vertex startAfter =
                    cropVerticesAfterTranslation.get((someInt + count - 1) % count);
            Vertex endAfter =
                    cropVerticesAfterTranslation.get((someInt + 1) % count);
            Vertex checkedVertexAfter = cropVerticesAfterTranslation.get(someInt);
            float sideAfter = GeometryUtils.getValueOnLine(startAfter, endAfter, checkedVertexAfter);

            // The vertex must stay on the same side of the line through its neighbours
            if (side * sideAfter <= 0) {
                return false;
            }
        }
        return true;
    }

    public void trimVertexInBounds(@NonNull Vertex vertex, @NonNull SizeF sourceImageSize) {
        // Clamps each coordinate to [0, width] and [0, height] inclusive; for width 100, x 120
        // becomes 100 and x -5 becomes 0.
        float x = Math.max(Math.min(vertex.x(), sourceImageSize.getWidth()), 0);
        float y = Math.max(Math.min(vertex.y(), sourceImageSize.getHeight()), 0);
        vertex.moveTo(x, y);
    }
}
