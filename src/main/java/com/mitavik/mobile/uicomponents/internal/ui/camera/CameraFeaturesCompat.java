package com.mitavik.mobile.uicomponents.internal.ui.camera;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The camera features a capture scenario may use: preview frames, focus, pictures and pausing.
 */
public interface CameraFeaturesCompat {

    @NonNull
    CameraPreviewInfo getCameraPreviewInfo();

    @NonNull
    CameraRawDataProxy getRawDataProxy();

    /**
     * Focuses on the area, given in parts of the preview (0..1).
     */
    void focus(@NonNull Area area);

    void setFocusCallback(@Nullable CameraFocusCallback callback);

    void setPicturesTakenCallback(@NonNull CameraPicturesTakenCallback callback);

    void removePicturesTakenCallback();

    void takePicture();

    boolean isTakingPicture();

    void pause();

    void resume();

    /**
     * A rectangle of the preview in parts of its width and height, each edge within 0..1.
     */
    final class Area {
        public static final Area FULL_AREA = new Area(0f, 0f, 1f, 1f);

        private final float left;
        private final float top;
        private final float right;
        private final float bottom;

        public Area(@FloatRange(from = 0, to = 1) float left, @FloatRange(from = 0, to = 1) float top,
                    @FloatRange(from = 0, to = 1) float right, @FloatRange(from = 0, to = 1) float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getRight() {
            return right;
        }

        public float getBottom() {
            return bottom;
        }
    }
}
