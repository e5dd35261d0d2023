/*
 * Runs the camera preview behind a ViewfinderView and decodes codes from it one frame at a time.
 * Creating the surface checks the permission, opens the camera, starts the preview, reports
 * onScannerInit and asks for one frame. A frame without a code posts R.id.restart_preview to the
 * main-thread handler, which asks for the next frame after RETRY_MS. The first hit turns scanning
 * off and goes to onAnalyzeSuccess. The camera is released when the surface or the view is
 * destroyed.
 */
package com.brilalix.com.utils.zxing.capture;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brilalix.com.R;
import com.brilalix.com.utils.zxing.encode.QRCodeEncoder;
import com.brilalix.com.utils.zxing.view.ViewfinderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * The camera part of the QR scanners: the preview with the viewfinder over it. While scanning is
 * enabled it reads one preview frame at a time; a frame with no code asks for the next one
 * (message R.id.restart_preview), a code goes to the scan callback.
 */
public class CaptureFragment extends Fragment implements SurfaceHolder.Callback {

    private static final long RETRY_MS = 300;

    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private QRCodeEncoder.ScanCallback scanCallback;
    private Camera camera;
    /**
     * Cleared after the first decoded code. Setting it back to true requests no frame by itself;
     * scanning resumes only on an R.id.restart_preview message sent to getHandler() or on a new
     * surface.
     */
    private boolean scanEnabled = true;
    private View topView;
    private View toolbarView;

    /**
     * Bound to the main looper, so retries posted from the preview callback run on the main
     * thread; onDestroyView drops any that are still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.restart_preview) {
                requestFrame();
            }
        }
    };

    public void setScanCallback(QRCodeEncoder.ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    /** The host's own header views, kept above the camera preview. */
    public void setTopViews(View topView, View toolbarView) {
        // These views are raised over the preview only in onViewCreated; views set after that
        // point are not raised.
        this.topView = topView;
        this.toolbarView = toolbarView;
    }

    public void setScanEnabled(boolean scanEnabled) {
        this.scanEnabled = scanEnabled;
    }

    public Handler getHandler() {
        return handler;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        surfaceView = new SurfaceView(inflater.getContext());
        viewfinderView = new ViewfinderView(inflater.getContext());
        root.addView(surfaceView);
        root.addView(viewfinderView);
        surfaceView.getHolder().addCallback(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (topView != null) {
            topView.bringToFront();
        }
        if (toolbarView != null) {
            toolbarView.bringToFront();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without the camera permission nothing is opened and no frame is ever requested; the host
        // hears onCameraPermissionDenied instead.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (scanCallback != null) {
                scanCallback.onCameraPermissionDenied();
            }
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
            return;
        }
        if (scanCallback != null) {
            scanCallback.onScannerInit();
        }
        requestFrame();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onDestroyView() {
        // Drops pending retries before the camera goes, so no retry outlives the view.
        handler.removeCallbacksAndMessages(null);
        releaseCamera();
        super.onDestroyView();
    }

    private void requestFrame() {
        if (camera == null || !scanEnabled) {
            return;
        }
        // The one-shot callback delivers a single frame and then needs a new callback, which is
        // what keeps the RETRY_MS gap between attempts.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                onFrame(data, frameCamera);
            }
        });
    }

    private void onFrame(byte[] data, Camera frameCamera) {
        // A frame can still arrive after scanning was turned off; it is dropped and no retry is
        // posted.
        if (!scanEnabled || data == null) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        String text = null;
        try {
            // The luminance source reads the first width x height bytes of the frame, which are
            // the Y plane of the preview's default NV21 format, over the whole preview area. Any
            // decode exception counts as no code.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            text = result.getText();
        } catch (Exception e) {
            text = null;
        }
        // A code read while no callback is set counts as a miss, and scanning goes on.
        if (text != null && scanCallback != null) {
            scanEnabled = false;
            scanCallback.onAnalyzeSuccess(null, text);
        } else {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, RETRY_MS);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
