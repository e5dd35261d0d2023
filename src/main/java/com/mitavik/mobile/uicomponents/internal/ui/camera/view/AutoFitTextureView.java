/*
 * Wraps a TextureView in a ViewGroup that sizes it to cover the whole view at a set aspect ratio
 * and centres it, so the overflow falls outside the bounds. onMeasure computes the covering child
 * size and onLayout centres the child and reports the resulting position to a PositionListener. A
 * wrapper listener forwards the texture's surface events to the client listener, but reports this
 * container's size in place of the child's. setAspectRatio triggers a new measure and layout pass.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Size;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.utils.Logger;

public class AutoFitTextureView extends ViewGroup {
    private static final String TAG = "AutoFitTextureView";

    private final TextureView mTextureView;
    private float mAspectRatio = 4f / 3f;
    private PositionListener listener;
    private TextureView.SurfaceTextureListener mTextureListener;
    /**
     * The wrapper reads mTextureListener at each callback, so a client listener set after
     * construction still receives later events.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListenerWrapper = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            if (mTextureListener != null) {
                // Passes the container's measured size, not the enlarged texture size, so clients
                // work with the visible area.
                mTextureListener.onSurfaceTextureAvailable(surfaceTexture, getMeasuredWidth(), getMeasuredHeight());
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return mTextureListener != null && mTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            if (mTextureListener != null) {
                mTextureListener.onSurfaceTextureUpdated(surfaceTexture);
            }
        }
    };

    public AutoFitTextureView(@NonNull Context context) {
        this(context, null);
    }

    public AutoFitTextureView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextureView = new TextureView(context, attrs);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListenerWrapper);
        addView(mTextureView);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mTextureView.getSurfaceTexture();
    }

    public boolean isAvailable() {
        return mTextureView.isAvailable();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layout bounds become the view size, and the deltas are negative when the child is
        // larger, so the child starts above and left of the view.
        int viewWidth = r - l;
        int viewHeight = b - t;
        int childWidth = mTextureView.getMeasuredWidth();
        int childHeight = mTextureView.getMeasuredHeight();
        int deltaWidth = (viewWidth - childWidth) / 2;
        int deltaHeight = (viewHeight - childHeight) / 2;
        if (listener != null) {
            listener.onPositionChanged(new AutoFitTexturePosition(
                    new Size(viewWidth, viewHeight),
                    new Size(childWidth, childHeight),
                    new Point(deltaWidth, deltaHeight)
            ));
        }
        // Child coordinates are relative to this view
        mTextureView.layout(deltaWidth, deltaHeight, childWidth + deltaWidth, childHeight + deltaHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default measurement sets this view's own size from the specs, and only the child
        // gets the aspect-fitted size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int textureWidth;
        int textureHeight;
        // Picks the dimension that makes the texture cover the view: for 1080x1920 at 4/3, 1080 <
        // 2560 gives 2560x1920, and for 1080x600, 1080 >= 800 gives 1080x810 (810.5 truncated).
        if (width < height * mAspectRatio) {
            textureWidth = (int) (height * mAspectRatio + 0.5f);
            textureHeight = height;
        } else {
            textureWidth = width;
            textureHeight = (int) (width / mAspectRatio + 0.5f);
        }
        Logger.i(TAG, "Measure view. Width=" + getMeasuredWidth() + "; height=" + getMeasuredHeight());
        Logger.i(TAG, "Measure texture. Width=" + textureWidth + "; height=" + textureHeight);
        measureChild(mTextureView, MeasureSpec.makeMeasureSpec(textureWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textureHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        if (mTextureListener != null && surfaceTexture != null) {
            mTextureListener.onSurfaceTextureSizeChanged(surfaceTexture, w, h);
        }
    }

    public void setAspectRatio(int width, int height) {
        // Negative sizes are rejected; the ratio is width over height, and layout is requested
        // only when it actually changes.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        float aspectRatio = (float) width / height;
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setOpaque(boolean opaque) {
        mTextureView.setOpaque(opaque);
    }

    public void setPositionListener(@Nullable PositionListener listener) {
        this.listener = listener;
    }

    public void setSurfaceTextureListener(@Nullable TextureView.SurfaceTextureListener surfaceTextureListener) {
        mTextureListener = surfaceTextureListener;
    }

    public void setTransform(Matrix transform) {
        mTextureView.setTransform(transform);
    }

    public interface PositionListener {
        void onPositionChanged(@NonNull AutoFitTexturePosition position);
    }
}
