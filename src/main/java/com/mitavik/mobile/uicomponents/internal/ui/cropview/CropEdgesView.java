/*
 * Draws a CropEdges overlay over the ImageView's image, mapping image coordinates to view
 * coordinates through transformMatrix. onDraw rebuilds that matrix each frame in the one instance
 * exposed by getTransformMatrix, which CropImageView inverts to map touches back to the image.
 * Nothing is drawn over the image while the drawable or the crop edges are missing.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class CropEdgesView extends ImageView {

    private final Paint paint;
    private final Matrix transformMatrix = new Matrix();

    @Nullable
    private CropEdges cropEdges;

    public CropEdgesView(@NonNull Context context) {
        this(context, null);
    }

    public CropEdgesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropEdgesView(@NonNull Context context, @Nullable AttributeSet attrs,
                         int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CropEdgesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Uses a software layer and MATRIX scaling as defaults; CropImageView replaces both.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setAdjustViewBounds(false);
        setScaleType(ScaleType.MATRIX);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Nullable
    public CropEdges getCropEdges() {
        return cropEdges;
    }

    @NonNull
    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null || cropEdges == null) {
            return;
        }

        int saveCount = canvas.save();

        // Starts from the view's own transformation, then preConcat applies the image matrix to
        // points first and postTranslate adds padding last. With an identity view matrix, a 2x
        // image scale and padding (16, 8), image point (10, 10) maps to (36, 28).
        getCanvasMatrix(canvas, transformMatrix);
        transformMatrix.preConcat(getImageMatrix());
        transformMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
        cropEdges.draw(canvas, transformMatrix, paint);

        // Restoring to the saved count undoes anything the overlay drawing left on the canvas.
        canvas.restoreToCount(saveCount);
    }

    /**
     * Does not invalidate; callers such as setEdges request the redraw.
     */
    public void setCropEdges(@Nullable CropEdges cropEdges) {
        this.cropEdges = cropEdges;
    }

    private void getCanvasMatrix(Canvas canvas, @NonNull Matrix matrix) {
        // Reads the view's own transformation from getMatrix, not the canvas matrix.
        matrix.set(getMatrix());
    }
}
