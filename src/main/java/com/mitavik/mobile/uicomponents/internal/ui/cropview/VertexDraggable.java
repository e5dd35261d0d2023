/*
 * Drags a single crop vertex in response to gesture callbacks. down marks it pressed and shows the
 * optional preview. scroll clamps each step to the image size, then applies it only if the
 * resulting vertex list passes the inherited translation and area checks. up normalizes the edges
 * and clears the press. A reusable copy of the vertex and a reusable list hold the candidate
 * polygon, so each step is tested before the real vertex moves.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.abs;

public class VertexDraggable extends AbstractVerticesDraggable {

    private final float minimalDistanceBetweenVertices;
    private final CropEdges cropEdges;
    private final Vertex vertex;
    private final Vertex translatedVertex;
    private final List<Vertex> translatedVertices;
    private final int touchSlop;
    /**
     * Set after every scroll and cleared only by an accepted move. While it is set, the vertex
     * follows the finger only when the touch point lies on it.
     */
    private boolean lookingForBounds = false;
    @Nullable
    private VertexDraggablePreview preview;

    public VertexDraggable(@NonNull CropEdges cropEdges,
                           @NonNull Vertex vertex,
                           int touchSlop,
                           float minimalDistanceBetweenVertices) {

        this.cropEdges = cropEdges;
        this.vertex = vertex;
        translatedVertex = new Vertex(vertex);
        translatedVertices = new ArrayList<>();
        this.touchSlop = touchSlop;
        this.minimalDistanceBetweenVertices = minimalDistanceBetweenVertices;
    }

    /**
     * Shrinks d so that v + d stays within 0..max and leaves an in-range step unchanged: v 5, d
     * -8, max 100 gives -5.
     */
    private float getMinDiff(float v, float d, float max) {

        float dd;
        if (v + d < 0) {
            dd = -v;
        } else if (v + d > max) {
            dd = max - v;
        } else {
            dd = d;
        }

        if (abs(d) > abs(dd)) {
            d = dd;
        }

        return d;
    }

    @Override
    public void down() {
        vertex.setPressed(true);
        if (preview != null) {
            preview.show(cropEdges, vertex);
        }
    }

    @Override
    public boolean scroll(float x, float y, float distanceX, float distanceY) {

        float dx = 0;
        float dy = 0;
        SizeF size = cropEdges.getSize();
        // The first scroll always tries to move. After a rejected step, the vertex waits until the
        // finger is back over it.
        if (!lookingForBounds || vertex.contains(x, y, touchSlop)) {
            dx = getMinDiff(vertex.x(), distanceX, size.getWidth());
            dy = getMinDiff(vertex.y(), distanceY, size.getHeight());
        }

        lookingForBounds = true;
        if (abs(dx) > 0 || abs(dy) > 0) {

            translatedVertex.moveTo(vertex.x() + dx, vertex.y() + dy);

            translatedVertices.clear();
            List<Vertex> vertices = cropEdges.getVertices();
            for (Vertex vertex : vertices) {
                // Replaces the entry that equals the dragged vertex (same position and radius)
                // with the candidate.
                translatedVertices.add(this.vertex.equals(vertex) ? translatedVertex : vertex);
            }

            // The real vertex moves only if both inherited checks accept the candidate list.
            if (isTranslationValid(vertices, translatedVertices) &&
                    isAreaSizeValid(translatedVertices, minimalDistanceBetweenVertices)) {

                lookingForBounds = false;
                vertex.translate(dx, dy);
                if (preview != null) {
                    preview.show(cropEdges, vertex);
                }
            }

            // Returns true for any nonzero step, including one that was rejected.
            return true;
        }

        return false;
    }

    public void setPreview(@Nullable VertexDraggablePreview preview) {
        this.preview = preview;
    }

    @Override
    public void up() {
        // Edges are normalized before the press is released and the preview is hidden.
        cropEdges.normalize();
        vertex.setPressed(false);
        if (preview != null) {
            preview.hide();
        }
    }
}
