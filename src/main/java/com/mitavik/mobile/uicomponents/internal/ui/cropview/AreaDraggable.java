/*
 * Moves the whole crop polygon by a drag delta, shrinking the delta on each axis so no vertex
 * leaves [0, size]. down and up do nothing. scroll acts only while the touch is within the
 * slop-expanded image and inside the polygon; otherwise the delta stays zero and false is
 * returned.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.util.SizeF;

import androidx.annotation.NonNull;

import java.util.List;

public class AreaDraggable implements Draggable {

    private final CropEdges cropEdges;
    private final int touchSlop;

    public AreaDraggable(@NonNull CropEdges cropEdges, int touchSlop) {
        this.cropEdges = cropEdges;
        this.touchSlop = touchSlop;
    }

    @Override
    public void down() {
    }

    @Override
    public boolean scroll(float x, float y, float dx, float dy) {
        float resultDx = 0;
        float resultDy = 0;
        if (cropEdges.contains(x, y, touchSlop) && cropEdges.inside(x, y)) {
            resultDx = dx;
            resultDy = dy;
            List<Vertex> vertices = cropEdges.getVertices();
            SizeF size = cropEdges.getSize();
            for (Vertex vertex : vertices) {
                // Each vertex can only shrink the delta, never grow it; with width 100, vertices
                // at x 90 and 20 and dx 15, the first limits it to 10, the second allows 15, and
                // 10 is kept.
                resultDx = getMinDiff(vertex.x(), dx, resultDx, size.getWidth());
                resultDy = getMinDiff(vertex.y(), dy, resultDy, size.getHeight());
            }

        }
        // A delta cut to zero on both axes, for example with a vertex already at the border,
        // counts as no change.
        if (Math.abs(resultDx) > 0 || Math.abs(resultDy) > 0) {
            cropEdges.translate(resultDx, resultDy);
            return true;
        }
        return false;
    }

    @Override
    public void up() {
    }

    // Limits the translation so the coordinate stays within [0, maximal] and keeps the smaller of it and the current result
    private float getMinDiff(float coordinate, float translation, float currentResult,
                             float maximal) {
        float result = translation;
        if (coordinate + translation < 0) {
            result = -coordinate;
        } else if (coordinate + translation > maximal) {
            result = maximal - coordinate;
        }
        return Math.abs(currentResult) > Math.abs(result) ? result : currentResult;
    }
}
