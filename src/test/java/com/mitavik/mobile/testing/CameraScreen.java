package com.mitavik.mobile.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.mitavik.mobile.uicomponents.CaptureView;
import com.mitavik.mobile.uicomponents.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.function.BooleanSupplier;

/**
 * A FragmentActivity showing a CaptureView on Robolectric's back camera (640x480 preview turned
 * 90 degrees), whose preview frames show the given document.
 */
public final class CameraScreen {
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;

    public final FragmentActivity activity;
    public final CaptureView captureView;

    public CameraScreen() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        FrameFeedingCamera.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        captureView = new CaptureView(activity);
        activity.setContentView(captureView, new ViewGroup.LayoutParams(480, 640));
    }

    /** Starts the camera and makes its preview surface available, as the display would. */
    public void startCamera() {
        captureView.startCamera();
        idle();
        TextureView texture = (TextureView) ((ViewGroup) captureView.findViewById(R.id.uic_capture_view_texture)).getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 640);
        idle();
    }

    /**
     * Shows the document to the camera until the condition holds (at most about 10 s); each
     * focus the capture asks for succeeds.
     */
    public void showDocument(Point[] document, BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 500 && !until.getAsBoolean(); i++) {
            FrameFeedingCamera camera = FrameFeedingCamera.last();
            if (camera != null) {
                if (camera.hasRequestedAutoFocus()) {
                    camera.invokeAutoFocusCallback(true, camera.camera());
                }
                camera.feed(FRAME_WIDTH, FRAME_HEIGHT, document);
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** Lets the main looper and the background threads run until the condition holds (about 10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
