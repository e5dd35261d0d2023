/*
 * Acts as an interactive crop editor. Gesture callbacks map touches from view to image coordinates
 * by inverting the matrix used for drawing. onDown picks a Draggable in priority order (vertex,
 * then edge, then the whole area when enabled), onScroll feeds it image-space deltas, and onUp
 * drops it. Each applied change requests a redraw and reports rounded image points to the
 * listener, and a double tap resets the polygon to the full image. Nothing can be edited until
 * setEdges supplies a size and points.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.mitavik.mobile.uicomponents.R;

import java.util.List;

public class CropImageView extends CropEdgesView implements EnhancedGestureDetector.OnGestureListener {

    /**
     * Converted from dp to pixels at construction and passed to vertex and edge draggables as
     * their minimum distance.
     */
    private static final int DEFAULT_MINIMAL_DISTANCE_BETWEEN_VERTICES_DP = 56;
    private final CropEdges.Appearance appearance;
    private final Matrix invertMatrix = new Matrix();
    private final float minimalDistanceBetweenVertices;
    @Nullable
    private Draggable draggable;
    @Nullable
    private EnhancedGestureDetector gestureDetector;
    private boolean isDragEnabled = true;
    private boolean isAreaDragEnabled = false;
    @Nullable
    private OnCropEdgesChangeListener onCropEdgesChangeListener;
    @Nullable
    private VertexDraggablePreview vertexDraggablePreview;

    public CropImageView(@NonNull Context context) {
        this(context, null);
    }

    public CropImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(@NonNull Context context, @Nullable AttributeSet attrs,
                         int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.CropImageViewStyle);
    }

    public CropImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Replaces the superclass's software layer and MATRIX scaling; with FIT_CENTER the
        // ImageView computes the image matrix itself.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CropImageView,
                defStyleAttr, defStyleRes);
        // The typed array is recycled even if reading the attributes throws.
        try {
            appearance = Crop_image_view_attrsKt.getCropEdgesAppearanceFromAttrs(array);
            minimalDistanceBetweenVertices = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            DEFAULT_MINIMAL_DISTANCE_BETWEEN_VERTICES_DP, displayMetrics);
        } finally {
            array.recycle();
        }
        // In the layout editor no detector is created, so onTouchEvent falls back to the plain
        // ImageView handling.
        if (!isInEditMode()) {
            gestureDetector = new EnhancedGestureDetector(context, this);
            gestureDetector.setLongPressEnabled(false);
        }
    }

    public boolean isAreaDragEnabled() {
        return isAreaDragEnabled;
    }

    public boolean isDragEnabled() {
        return isDragEnabled;
    }

    @Override
    public boolean onDoubleTap(@NonNull MotionEvent e) {
        CropEdges cropEdges = getCropEdges();
        // The tap is consumed even when there are no crop edges.
        if (cropEdges != null) {
            cropEdges.setFullImageVertices();
            ViewCompat.postInvalidateOnAnimation(this);
            if (onCropEdgesChangeListener != null) {
                onCropEdgesChangeListener.onCropEdgesChanged(cropEdges.getPoints());
            }
        }
        return true;
    }

    @Override
    public boolean onDown(@NonNull MotionEvent e) {
        CropEdges cropEdges = getCropEdges();
        if (cropEdges != null) {
            float[] imagePoint = mapMotionEventToImage(e);
            float x = imagePoint[0];
            float y = imagePoint[1];
            int imageTouchSlop = getImageTouchSlop();
            // Touches outside the slop-expanded image grab nothing. A vertex hit takes precedence
            // over an edge hit, and area dragging needs the point inside the polygon plus
            // isAreaDragEnabled.
            if (cropEdges.contains(x, y, imageTouchSlop)) {
                Vertex vertex = cropEdges.findVertex(x, y, imageTouchSlop);
                if (vertex == null) {
                    Edge edge = cropEdges.findEdge(x, y, imageTouchSlop);
                    if (edge != null) {
                        draggable = new PerspectiveEdgeDraggable(cropEdges,
                                edge, imageTouchSlop, minimalDistanceBetweenVertices);
                    } else if (cropEdges.inside(x, y) && isAreaDragEnabled) {
                        draggable = new AreaDraggable(cropEdges, imageTouchSlop);
                    }
                } else {
                    VertexDraggable vertexDraggable =
                            new VertexDraggable(cropEdges, vertex, imageTouchSlop,
                                    minimalDistanceBetweenVertices);
                    vertexDraggable.setPreview(vertexDraggablePreview);
                    draggable = vertexDraggable;
                }
            }
        }
        // Returns false when nothing was grabbed, so the gesture is not claimed.
        if (draggable != null) {
            draggable.down();
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2,
                            @NonNull MotionEvent e3, float distanceX, float distanceY) {
        float[] imagePoint = mapMotionEventToImage(e3);
        float x = imagePoint[0];
        float y = imagePoint[1];
        // The step from e2 to e3 is measured in view pixels, then scaled to image units.
        float dy = mapDistanceToImageDistance(e3.getY() - e2.getY());
        float dx = mapDistanceToImageDistance(e3.getX() - e2.getX());
        // The redraw and listener call happen only when the draggable reports that it changed the
        // polygon.
        if (draggable != null && draggable.scroll(x, y, dx, dy)) {
            ViewCompat.postInvalidateOnAnimation(this);
            CropEdges cropEdges = getCropEdges();
            if (cropEdges != null && onCropEdgesChangeListener != null) {
                onCropEdgesChangeListener.onCropEdgesChanged(cropEdges.getPoints());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onScrollBegin(@NonNull MotionEvent e) {
        // Scrolling starts only if onDown picked a draggable.
        return draggable != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When dragging is disabled, events are left unconsumed for other handlers.
        if (!isDragEnabled) {
            return false;
        }
        if (gestureDetector != null) {
            gestureDetector.onTouch(this, event);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onUp(@NonNull MotionEvent e) {
        if (draggable != null) {
            // Clearing the draggable makes the next down choose afresh.
            draggable.up();
            draggable = null;
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setAreaDragEnabled(boolean areaDragEnabled) {
        isAreaDragEnabled = areaDragEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        isDragEnabled = dragEnabled;
    }

    public void setEdges(@Nullable Size size, @Nullable Point[] points) {
        // If either argument is null, the overlay is removed; otherwise a new polygon replaces any
        // old one.
        if (size != null && points != null) {
            CropEdges cropEdges = new CropEdges(points,
                    new SizeF(size.getWidth(), size.getHeight()), appearance);
            setCropEdges(cropEdges);
        } else {
            setCropEdges(null);
        }

        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setOnCropEdgesChangeListener(
            @Nullable OnCropEdgesChangeListener onCropEdgesChangeListener) {
        this.onCropEdgesChangeListener = onCropEdgesChangeListener;
    }

    public void setVertexDraggablePreview(
            @Nullable VertexDraggablePreview vertexDraggablePreview) {
        this.vertexDraggablePreview = vertexDraggablePreview;
    }

    private int getImageTouchSlop() {
        // Converts the edge touch slop from view pixels to image pixels; at an on-screen scale of
        // 0.5, 24 view pixels become 48 image pixels.
        return Math.round(mapDistanceToImageDistance(appearance.edgeAppearance.edgeTouchSlop));
    }

    /**
     * Maps (d, d) as a vector, so translation is ignored, and returns only the x component. For a
     * 2x draw scale, 10 view pixels become 5 image pixels.
     */
    private float mapDistanceToImageDistance(float distance) {
        float[] vector = new float[]{distance, distance};
        float[] mappedVector = new float[2];

        // The inverse is recomputed on every call from the matrix built in the last onDraw.
        getTransformMatrix().invert(invertMatrix);
        invertMatrix.mapVectors(mappedVector, vector);
        return mappedVector[0];
    }

    private float[] mapMotionEventToImage(@NonNull MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        float[] point = new float[]{x, y};
        float[] mappedPoint = new float[2];
        // Uses mapPoints, so unlike distances, positions also undo the padding and image offset.
        getTransformMatrix().invert(invertMatrix);
        invertMatrix.mapPoints(mappedPoint, point);
        return mappedPoint;
    }

    public interface OnCropEdgesChangeListener {
        /**
         * Receives the polygon in image coordinates, rounded to integers.
         */
        void onCropEdgesChanged(@NonNull List<Point> points);
    }
}
