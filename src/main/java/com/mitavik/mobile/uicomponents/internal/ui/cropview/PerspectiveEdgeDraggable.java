/*
 * Handles a drag on one crop edge by sliding both of its vertices along their neighbouring sides,
 * so the edge moves while the adjacent sides keep their directions. down marks the edge pressed.
 * Each scroll builds candidate positions in scratch vertices and commits them only if the whole
 * candidate outline passes the bounds check and the inherited validity checks. up normalizes the
 * CropEdges and then clears the pressed state.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.graphics.PointF;
import android.util.SizeF;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class PerspectiveEdgeDraggable extends AbstractVerticesDraggable {
    private final CropEdges mCropEdges;
    private final Edge mEdge;
    private final int mTouchSlop;
    private final float mMinimalDistanceBetweenVertices;

    private final PointF mVector;
    private final PointF mTranslation;

    private final List<Vertex> mTranslatedVertices;
    private final Vertex mTranslatedStartVertex;
    private final Vertex mTranslatedEndVertex;

    /**
     * Set after every scroll and cleared only when a step is committed. While it is set, the next
     * step goes ahead only if (downX, downY) lies within mTouchSlop of the edge's line.
     */
    private boolean mLookingForBounds = false;

    public PerspectiveEdgeDraggable(@NonNull CropEdges cropEdges, @NonNull Edge edge, int touchSlop, float minimalDistanceBetweenVertices) {
        mCropEdges = cropEdges;
        mEdge = edge;
        mTouchSlop = touchSlop;
        mMinimalDistanceBetweenVertices = minimalDistanceBetweenVertices;

        mVector = new PointF(0, 0);
        mTranslation = new PointF(0, 0);

        mTranslatedVertices = new ArrayList<>();
        mTranslatedStartVertex = new Vertex(mEdge.getStartVertex());
        mTranslatedEndVertex = new Vertex(mEdge.getEndVertex());
    }

    @NonNull
    private PointF getHorizontalTranslation(@NonNull PointF edgeVector, float translationY) {
        // Slides along edgeVector by the given y distance: vector (2,4) with translationY 3 gives
        // (1.5,3). A zero y component makes x infinite or NaN.
        mTranslation.x = translationY / edgeVector.y * edgeVector.x;
        mTranslation.y = translationY;
        return mTranslation;
    }

    @NonNull
    private PointF getNormalizedVector(@NonNull Vertex v1, @NonNull Vertex v2) {
        // Plain difference v1 − v2, not scaled, written into the shared mVector.
        mVector.x = v1.x() - v2.x();
        mVector.y = v1.y() - v2.y();
        return mVector;
    }

    @NonNull
    private PointF getVerticalTranslation(@NonNull PointF edgeVector, float translationX) {
        mTranslation.x = translationX;
        mTranslation.y = translationX / edgeVector.x * edgeVector.y;
        return mTranslation;
    }

    private boolean isTranslationInBounds(@NonNull List<Vertex> translatedEnoughVertices, @NonNull SizeF containerSize) {
        for (Vertex vertex : translatedEnoughVertices) {
            float x = vertex.x();
            float y = vertex.y();
            if (x < 0 || x > containerSize.getWidth() || y < 0 || y > containerSize.getHeight()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void down() {
        mEdge.setPressed(true);
    }

    @Override
    public boolean scroll(float downX, float downY, float distanceX, float distanceY) {
        Vertex startVertex = mEdge.getStartVertex();
        Vertex endVertex = mEdge.getEndVertex();

        boolean edgeHorizontal = mEdge.isHorizontal();
        if (mLookingForBounds && !mEdge.contains(downX, downY, mTouchSlop)) {
            distanceX = 0;
            distanceY = 0;
        } else {
            // Keeps only the distance across the edge: y for a horizontal edge, x for a vertical
            // one.
            if (edgeHorizontal) {
                distanceX = 0;
            }

            if (!edgeHorizontal) {
                distanceY = 0;
            }
        }

        mLookingForBounds = true;

        if (!(Math.abs(distanceX) > 0 || Math.abs(distanceY) > 0)) {
            return false;
        }

        SizeF containerSize = mCropEdges.getSize();
        List<Vertex> vertices = mCropEdges.getVertices();

        int verticesCount = vertices.size();

        // Side from the previous vertex in list order; index 0 wraps to the last vertex.
        PointF startVec = getNormalizedVector(startVertex, vertices.get((vertices.indexOf(startVertex) + verticesCount - 1) % verticesCount));

        startVec = edgeHorizontal ? getHorizontalTranslation(startVec, distanceY) : getVerticalTranslation(startVec, distanceX);

        // The start translation must be applied before endVec is computed, because both vectors
        // come back in the same shared PointF objects.
        mTranslatedStartVertex.moveTo(startVertex.x(), startVertex.y());
        mTranslatedStartVertex.translate(startVec.x, startVec.y);
        trimVertexInBounds(mTranslatedStartVertex, containerSize);

        // Side toward the next vertex in list order; the last vertex wraps to index 0.
        PointF endVec = getNormalizedVector(endVertex, vertices.get((vertices.indexOf(endVertex) + 1) % verticesCount));

        endVec = edgeHorizontal ? getHorizontalTranslation(endVec, distanceY) : getVerticalTranslation(endVec, distanceX);

        mTranslatedEndVertex.moveTo(endVertex.x(), endVertex.y());
        mTranslatedEndVertex.translate(endVec.x, endVec.y);
        trimVertexInBounds(mTranslatedEndVertex, containerSize);

        mTranslatedVertices.clear();

        // Candidate outline: the two moved vertices replace their originals, matched by equals,
        // and the other vertices are kept as they are.
        for (Vertex vertex : vertices) {
            if (startVertex.equals(vertex)) {
                mTranslatedVertices.add(mTranslatedStartVertex);
            } else if (endVertex.equals(vertex)) {
                mTranslatedVertices.add(mTranslatedEndVertex);
            } else {
                mTranslatedVertices.add(vertex);
            }
        }

        // True when every candidate vertex lies within 0..width and 0..height; the step is
        // rejected when it is false.
        boolean currentlyMovingToOutOfBounds = isTranslationInBounds(mTranslatedVertices, containerSize);
        boolean currentlyMovingEdgeTooClose = !isTranslationValid(vertices, mTranslatedVertices);
        boolean areaCannotFitIntoScreen = !isAreaSizeValid(mTranslatedVertices, mMinimalDistanceBetweenVertices);


        if (!currentlyMovingToOutOfBounds || currentlyMovingEdgeTooClose || areaCannotFitIntoScreen) {
            return false;
        }

        // The commit writes the candidate coordinates into the edge's own vertex objects.
        mLookingForBounds = false;
        startVertex.moveTo(mTranslatedStartVertex.x(), mTranslatedStartVertex.y());
        endVertex.moveTo(mTranslatedEndVertex.x(), mTranslatedEndVertex.y());

        return true;
    }

    @Override
    public void up() {
        mCropEdges.normalize();
        mEdge.setPressed(false);
    }
}
