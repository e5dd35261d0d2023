/*
 * Drives the device's first back-facing camera through the old android.hardware.Camera API behind
 * the CameraCompat interface. open() marks the state as opening and opens the device on the
 * calling thread. The Dispatcher then posts the outcome to the main looper, where onCameraOpened
 * applies flashlight, continuous focus and picture size, and attaches the preview either at once
 * or through the TextureView listener. takePicture hands the request to CaptureSessionLegacy,
 * while makePicture starts an actual capture. A capture focuses first, with a timeout, or waits
 * for the next preview frame; the JPEG bytes go back to the session, whose result arrives in
 * onCaptureFinished. The mState value and the boolean flags are shared by these callbacks and the
 * main-looper messages, and release() resets them.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFocusCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPicturesTakenCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraResolutionResolver;
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult;
import com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution;
import com.mitavik.mobile.uicomponents.internal.ui.camera.ShutterCallbackCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.io.IOException;
import java.util.List;

public class CameraLegacy implements CameraCompat, CaptureSessionLegacy.Callback {
    private static final String TAG = "CameraLegacy";
    /**
     * Milliseconds before mAutoFocusTimeoutCallback fires and reports a failed focus, so a capture
     * waiting on autofocus still proceeds.
     */
    private static final long AUTO_FOCUS_TIMEOUT = 1500L;
    /**
     * STATE_NONE holds after construction and after release(); while it holds, results posted by
     * the Dispatcher are dropped.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_OPENED = 2;
    private static final int STATE_ERROR = -1;

    @Nullable private final ShutterCallbackCompat mShutterCallback;
    @NonNull private final Context mContext;
    @NonNull private final CameraCompatCallbacks mCallbacks;
    @NonNull private final AutoFitTextureView mTextureView;
    private final Dispatcher mDispatcher;
    private final CaptureSessionLegacy mCaptureSession;
    private Camera mCamera;
    private CameraRawDataProxy mCameraRawDataProxy;
    /**
     * Index of the first back-facing camera, or -1 when there is none; computed once in the
     * constructor and checked by hasCamera() and open().
     */
    private int mCameraId;
    private int mState = STATE_NONE;
    private AutoFocusLegacy mAutoFocus;
    private FlashlightLegacy mFlashlight;
    /**
     * Set when a capture must wait for the next preview frame; onPreviewUpdated consumes it.
     */
    private boolean mTakePictureOnPreview;
    /**
     * True once a frame has arrived since the last startPreview(); startPreview(), pause() and
     * release() clear it.
     */
    private boolean mPreviewAvailable;
    // This flag shows that taking picture was requested.
    // This flag is set in takePictureInternal and reset after taking picture.
    private boolean mTakePictureRequested;
    // This flag indicates that at least one picture is being captured.
    private boolean mIsTakingPicture;
    private final Resolution mPreferredResolution;
    /**
     * Width and height come from setupOptimalPreviewSize and orientation from configureTransform;
     * each step replaces the object with a copy that keeps the other values.
     */
    private CameraPreviewInfo mCameraPreviewInfo = new CameraPreviewInfo();
    /**
     * Requested flashlight state; set from the constructor argument and reapplied in
     * onCameraOpened.
     */
    private boolean mIsFlashlightEnabled;
    private boolean mIsCameraReady;
    private CameraFocusCallback mFocusCallback;
    /**
     * Receives results from onCaptureFinished; null means successful captures are not reported.
     */
    private CameraPicturesTakenCallback cameraPicturesTakenCallback = null;

    public CameraLegacy(
            @NonNull Context context,
            @NonNull CameraCompatCallbacks callbacks,
            @Nullable ShutterCallbackCompat shutterCallback,
            @NonNull AutoFitTextureView textureView,
            boolean enableFlashlight,
            Resolution preferredResolution
    ) {
        mContext = context;
        mCallbacks = callbacks;
        mShutterCallback = shutterCallback;
        mTextureView = textureView;
        mIsFlashlightEnabled = enableFlashlight;
        // The camera index is chosen once, so later changes to the device's cameras are not seen
        // by this object.
        mCameraId = getCameraId();
        mFlashlight = new FlashlightLegacy(mContext);
        mAutoFocus = new AutoFocusLegacy(mContext);
        mDispatcher = new Dispatcher();
        mCaptureSession = new CaptureSessionLegacy(this);
        mPreferredResolution = preferredResolution;
    }

    private Size[] convertSizes(List<Camera.Size> sourceList) {
        Size[] destination = new Size[sourceList.size()];
        for (int i = 0; i < sourceList.size(); i++) {
            destination[i] = new Size(sourceList.get(i).width, sourceList.get(i).height);
        }
        return destination;
    }

    /**
     * Returns the first index whose facing is back; for example, with camera 0 facing front and
     * camera 1 facing back it returns 1, and with no back camera it returns -1.
     */
    private int getCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for (int index = 0; index < count; index++) {
            Camera.getCameraInfo(index, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Sets the focus area and starts autofocus; the outcome arrives in mAutoFocusCallback. On a
     * RuntimeException it removes the pending timeout so it cannot fire later, and defers any
     * requested capture to the next preview frame.
     */
    private void safeAutoFocus(@NonNull CameraFeaturesCompat.Area area) {
        Logger.i(TAG, "Safe auto focus camera");
        try {
            mAutoFocus.setFocusArea(mCamera, area, mCameraPreviewInfo);
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException e) {
            Logger.e(TAG, "Failed to auto focus", e);
            mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
            // postpone take picture until the next preview update
            scheduleTakePicture();
        }
    }

    /**
     * Exceptions from cancelAutoFocus are swallowed, so callers can cancel without checking
     * whether focus is running.
     */
    private void safeCancelAutoFocus() {
        Logger.i(TAG, "Safe cancel auto focus camera");
        try {
            mCamera.cancelAutoFocus();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Only sets a flag; onPreviewUpdated acts on it, and only if mTakePictureRequested is still
     * true then.
     */
    private void scheduleTakePicture() {
        Logger.i(TAG, "Schedule take picture");
        mTakePictureOnPreview = true;
    }

    /**
     * Picks a preview size with CameraResolutionResolver from the preferred resolution and records
     * it in mCameraPreviewInfo. It does nothing unless the camera is opened, and an empty size
     * list leaves the current preview size unchanged.
     */
    private void setupOptimalPreviewSize() {
        if (mState != STATE_OPENED) return;

        Camera.Parameters param = mCamera.getParameters();
        List<Camera.Size> assesmentPreviewSizes = param.getSupportedPreviewSizes();
        if (assesmentPreviewSizes.isEmpty()) {
            Logger.w(TAG, "No suitable preview sizes available");
            return;
        }
        Size optimalPreviewSize = CameraResolutionResolver.getOptimalPreviewSize(
                new Size(mPreferredResolution.getWidth(), mPreferredResolution.getHeight()),
                convertSizes(assesmentPreviewSizes)
        );

        Logger.i(TAG, "Set preview size to " + optimalPreviewSize.getWidth() + "x" + optimalPreviewSize.getHeight());
        mCameraPreviewInfo = mCameraPreviewInfo.copy(
                optimalPreviewSize.getWidth(),
                optimalPreviewSize.getHeight(),
                mCameraPreviewInfo.getOrientation()
        );
        param.setPreviewSize(optimalPreviewSize.getWidth(), optimalPreviewSize.getHeight());

        mCamera.setParameters(param);
    }

    /**
     * Uses the same resolver against the supported picture sizes, so captured photos follow the
     * preferred resolution as well.
     */
    private void setupOutputPictureSize() {
        Camera.Parameters param = mCamera.getParameters();
        List<Camera.Size> assesmentPictureSizes = param.getSupportedPictureSizes();
        Size optimalPictureSize = CameraResolutionResolver.getOptimalPreviewSize(
                new Size(mPreferredResolution.getWidth(), mPreferredResolution.getHeight()),
                convertSizes(assesmentPictureSizes)
        );
        param.setPictureSize(optimalPictureSize.getWidth(), optimalPictureSize.getHeight());
        Logger.i(TAG, "Set camera output to [w=" + optimalPictureSize.getWidth() + "; h=" + optimalPictureSize.getHeight() + "]");
        mCamera.setParameters(param);
    }

    /**
     * Marks the request, then takes one of three paths. With preview frames flowing and autofocus
     * supported, it focuses the full area and the capture happens in the focus callback. Without
     * autofocus it captures at once. With no preview yet it defers until a frame arrives.
     */
    private void takePictureInternal() {
        Logger.i(TAG, "Take picture internal");
        mTakePictureRequested = true;
        if (mPreviewAvailable) {
            if (mAutoFocus.hasAutoFocus(mCamera)) {
                // Posted before focusing so that the failure path in safeAutoFocus can remove it.
                mDispatcher.postDelayed(mAutoFocusTimeoutCallback, AUTO_FOCUS_TIMEOUT);
                safeAutoFocus(CameraFeaturesCompat.Area.FULL_AREA);
            } else {
                onReadyToTakePicture();
            }
        } else {
            scheduleTakePicture();
        }
    }

    /**
     * Sizes the texture buffer to the view, computes the display angle, and sets the view aspect
     * ratio from the camera preview size. For example, a sensor orientation of 90 and a display
     * rotation worth 0 degrees give (90 - 0 + 360) % 360 = 90.
     */
    void configureTransform(int viewWidth, int viewHeight) {
        mTextureView.getSurfaceTexture().setDefaultBufferSize(viewWidth, viewHeight);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        WindowManager windowManager = (WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE
        );
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int angle = (info.orientation - RotationLegacy.getDegrees(rotation) + 360) % 360;
        mCameraPreviewInfo = mCameraPreviewInfo.copy(
                mCameraPreviewInfo.getWidth(),
                mCameraPreviewInfo.getHeight(),
                angle
        );
        // The same angle goes to the capture session, the preview info and the camera display
        // orientation, so they stay consistent.
        mCaptureSession.setOrientation(angle);

        Camera.Parameters parameters = mCamera.getParameters();
        mCamera.setDisplayOrientation(angle);

        Camera.Size cameraPreviewSize = parameters.getPreviewSize();
        int previewWidth = cameraPreviewSize.width;
        int previewHeight = cameraPreviewSize.height;

        boolean isViewLandscape = viewWidth > viewHeight;
        boolean isCameraLandscape = previewWidth > previewHeight;

        // The preview size is turned to match the view's orientation; for example, a 1080x1920
        // view with a 1920x1080 preview sets the aspect ratio to 1080x1920.
        if ((isViewLandscape && !isCameraLandscape) ||
                        (!isViewLandscape && isCameraLandscape)
        ) { // Swap preview size.
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }
        Logger.i(TAG, "View width=" + viewWidth + "; view height=" + viewHeight);
        Logger.i(TAG, "Preview width=" + previewWidth + "; preview height=" + previewHeight);
        mTextureView.setAspectRatio((int) (previewWidth + 0.5f), (int) (previewHeight + 0.5f));
    }

    @Override
    public void destroy() {
        release();
        mCaptureSession.destroy();
    }

    @Override
    public void focus(@NonNull CameraFeaturesCompat.Area area) {
        mAutoFocus.auto(mCamera);
        safeCancelAutoFocus();
        safeAutoFocus(area);
    }

    @NonNull
    @Override
    public CameraPreviewInfo getCameraPreviewInfo() {
        // Throws until a camera is open.
        if (mCamera == null || mCameraPreviewInfo == null) {
            throw new IllegalStateException("Camera is not ready");
        }
        return mCameraPreviewInfo;
    }

    @NonNull
    @Override
    public CameraRawDataProxy getRawDataProxy() {
        if (mCamera == null) {
            throw new IllegalStateException("Camera is not ready");
        }
        if (mCameraRawDataProxy == null) {
            mCameraRawDataProxy = new CameraRawDataProxyLegacy(mCamera);
        }
        return mCameraRawDataProxy;
    }

    /**
     * Camera.open runs on the thread that called open(), but the outcome is posted as a
     * main-looper message, so onCameraOpened runs in a later message.
     */
    void handleOpenCameraAsync() {
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Logger.e(TAG, e.getMessage(), e);
            mCamera = null;
        } catch (Exception e) {
            Logger.e(TAG, "Camera is not available.", e);
            mCamera = null;
        }
        if (mCamera != null) {
            mDispatcher.dispatchCameraOpened();
        } else {
            mDispatcher.dispatchCameraNotOpened();
        }
    }

    @Override
    public boolean hasCamera() {
        return mCameraId >= 0;
    }

    @Override
    public boolean hasFlashlight() {
        // Reports no flashlight unless the camera is opened.
        return mState == STATE_OPENED && mFlashlight.isAvailable(mCamera);
    }

    @Override
    public boolean isCameraReady() {
        return mIsCameraReady;
    }

    @Override
    public boolean isFlashlightEnabled() {
        return mFlashlight.isFlashlightEnabled();
    }

    @Override
    public boolean isTakingPicture() {
        return mIsTakingPicture;
    }

    @Override
    public void makePicture() {
        // Ignored unless the camera is opened.
        if (mState == STATE_OPENED) {
            takePictureInternal();
        }
    }

    @MainThread
    void onCameraNotOpened() {
        // Error code -1 means the device could not be opened or initialised; open() may be called
        // again from this state.
        mState = STATE_ERROR;
        mIsCameraReady = false;
        mCallbacks.onCameraError(-1);
    }

    @MainThread
    void onCameraOpened() {
        Logger.i(TAG, "Camera opened");
        try {
            // The state is set first because setFlashlightEnabled and setupOptimalPreviewSize
            // return early unless it is STATE_OPENED.
            mState = STATE_OPENED;
            setFlashlightEnabled(mIsFlashlightEnabled);
            mAutoFocus.continuous(mCamera);
            setupOutputPictureSize();
            // We've missed the preview surface.
            // Here we're adding it to camera preview manually.
            if (mTextureView.isAvailable()) {
                onPreviewSurfaceAvailable(
                        mTextureView.getSurfaceTexture(),
                        mTextureView.getMeasuredWidth(),
                        mTextureView.getMeasuredHeight()
                );
            }
            // Registered after the manual attach; later surface availability and frame updates
            // arrive through this listener.
            mTextureView.setSurfaceTextureListener(mSurfaceListener);
            mCaptureSession.alive();
        } catch (RuntimeException e) {
            // release() sets STATE_NONE, and onCameraNotOpened then moves the state to
            // STATE_ERROR.
            Logger.e(TAG, "Camera initialization error", e);
            release();
            onCameraNotOpened();
        }
    }

    @Override
    public void onCaptureFinished(@Nullable PhotoCaptureResult result) {
        // A null result reports error -100; either way the in-progress flag is cleared.
        if (result == null) {
            mCallbacks.onCameraError(-100);
        } else {
            if (cameraPicturesTakenCallback != null) {
                cameraPicturesTakenCallback.onPicturesTaken(result);
            }
        }
        mIsTakingPicture = false;
    }

    /**
     * Order matters here: the texture is attached first, the preview size is chosen next,
     * configureTransform reads that size from the parameters, and startPreview then clears
     * mPreviewAvailable. An IOException reports error -2. Runtime exceptions propagate;
     * onCameraOpened catches them when it is the caller.
     */
    void onPreviewSurfaceAvailable(
            @NonNull SurfaceTexture surfaceTexture,
            int width,
            int height
    ) {
        try {
            mCamera.setPreviewTexture(surfaceTexture);
            setupOptimalPreviewSize();
            configureTransform(width, height);
            startPreview();
            mIsCameraReady = true;
            mCallbacks.onCameraReady();
        } catch (IOException e) {
            Logger.e(TAG, "Failed to set preview surface.", e);
            mIsCameraReady = false;
            mCallbacks.onCameraError(-2);
        }
    }

    /**
     * Runs for every frame. On the first frame after a start, it cancels any autofocus left
     * running, unless a deferred capture is waiting. A deferred capture is retried only if the
     * request is still pending.
     */
    void onPreviewUpdated() {
        if (!mPreviewAvailable) {
            Logger.i(TAG, "Preview is available");
            if (!mTakePictureOnPreview) {
                safeCancelAutoFocus();
            }
        }
        mPreviewAvailable = true;
        if (mTakePictureOnPreview) {
            Logger.i(TAG, "Postponed take picture");
            mTakePictureOnPreview = false;
            if (mTakePictureRequested) {
                takePictureInternal();
            }
        }
    }

    /**
     * Requests only the shutter and JPEG callbacks, with no raw or postview callback. The request
     * flag is cleared only after takePicture returns; on a RuntimeException it reports error -100.
     */
    void onReadyToTakePicture() {
        try {
            mCamera.takePicture(
                    mCameraShutterCallback,
                    null,
                    null,
                    mJpegCallback
            );
            mTakePictureRequested = false;
        } catch (RuntimeException e) {
            mIsTakingPicture = false;
            mCallbacks.onCameraError(-100);
        }
    }

    @Override
    public void open() {
        // Without a back-facing camera, open() reports it and returns without changing the state.
        if (mCameraId < 0) {
            Logger.w(TAG, "Device haven't back-facing camera.");
            mIsCameraReady = false;
            mCallbacks.onBackFacingCameraNotFound();
            return;
        }
        // Repeated calls while opening or opened are ignored; from STATE_NONE or STATE_ERROR the
        // device is opened again.
        if (mState == STATE_OPENING || mState == STATE_OPENED) return;
        Logger.i(TAG, "Open camera device");
        mState = STATE_OPENING;
        mDispatcher.openCameraAsync();
    }

    @Override
    public void pause() {
        if (mCamera != null) {
            // Clearing mPreviewAvailable makes a capture requested while paused wait for frames to
            // resume.
            mCamera.stopPreview();
            mPreviewAvailable = false;
        }
    }

    @Override
    public void release() {
        // STATE_NONE is set first, so pending open results are dropped and the JPEG callback does
        // not restart the preview. Each step tolerates a camera that is already null, so repeated
        // calls do no further work.
        mState = STATE_NONE;
        mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
        mTextureView.setSurfaceTextureListener(null);
        if (mCamera != null) {
            Logger.i(TAG, "Release camera device");
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mCameraRawDataProxy = null;
        mIsCameraReady = false;
        mPreviewAvailable = false;
        mIsTakingPicture = false;
    }

    @Override
    public void removePicturesTakenCallback() {
        this.cameraPicturesTakenCallback = null;
    }

    @Override
    public void resume() {
        if (mCamera != null) {
            // mPreviewAvailable stays false from pause() until the next frame arrives.
            mCamera.startPreview();
        }
    }

    @Override
    public void setFlashlightEnabled(boolean enableFlashlight) {
        // Ignored unless the camera is opened; the requested value is not stored in that case.
        if (mState != STATE_OPENED) return;
        mIsFlashlightEnabled = enableFlashlight;
        if (mIsFlashlightEnabled) {
            mFlashlight.turnOn(mCamera);
        } else {
            mFlashlight.turnOff(mCamera);
        }
    }

    @Override
    public void setFocusCallback(@Nullable CameraFocusCallback callback) {
        mFocusCallback = callback;
    }

    @Override
    public void setMeteringArea(@Nullable CameraFeaturesCompat.Area area) {
        MeteringLegacy.setMeteringArea(mCamera, area, mCameraPreviewInfo);
    }

    @Override
    public void setPicturesTakenCallback(
            @NonNull CameraPicturesTakenCallback cameraPicturesTakenCallback
    ) {
        this.cameraPicturesTakenCallback = cameraPicturesTakenCallback;
    }

    /**
     * Clearing the flag makes the next frame count as the first one in onPreviewUpdated.
     */
    void startPreview() {
        mPreviewAvailable = false;
        mCamera.startPreview();
    }

    @Override
    public void takePicture() {
        // The flag stays set until onCaptureFinished, a failed takePicture call or release().
        mIsTakingPicture = true;
        mCaptureSession.takePicture();
    }

    /**
     * Shared by real focus results and the timeout. It cancels the timeout; a pending capture
     * proceeds whatever the focus result is, and otherwise the result goes to mFocusCallback.
     */
    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.i(TAG, "Auto focus: " + success);
            mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
            if (mTakePictureRequested) {
                onReadyToTakePicture();
            } else if (mFocusCallback != null) {
                mFocusCallback.onAutoFocus(success);
            }
        }
    };

    private final Runnable mAutoFocusTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            Logger.w(TAG, "Auto focus timeout.");
            // Acts only while the camera is opened, so a timeout after release does nothing.
            if (mState == STATE_OPENED) {
                mAutoFocusCallback.onAutoFocus(false, mCamera);
            }
        }
    };

    private final Camera.ShutterCallback mCameraShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (mShutterCallback != null) {
                mShutterCallback.onShutter();
            }
        }
    };

    /**
     * Taking a picture stops the preview in this API, so it is restarted while the camera is
     * opened; the bytes always go to the session.
     */
    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (mState == STATE_OPENED) {
                startPreview();
            }
            mCaptureSession.onPictureTaken(data);
        }
    };

    private final TextureView.SurfaceTextureListener mSurfaceListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(
                        SurfaceTexture surfaceTexture,
                        int width,
                        int height
                ) {
                    onPreviewSurfaceAvailable(surfaceTexture, width, height);
                }

                @Override
                public void onSurfaceTextureSizeChanged(
                        SurfaceTexture surfaceTexture,
                        int width,
                        int height
                ) {
                }

                // Returning true tells TextureView to release the SurfaceTexture itself.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                    onPreviewUpdated();
                }
            };

    /**
     * Moves open results onto the main looper through a Handler and drops them if release() has
     * set STATE_NONE in the meantime.
     */
    private class Dispatcher implements Handler.Callback {
        private static final int MSG_CAMERA_NOT_OPENED = -10000;
        private static final int MSG_CAMERA_OPENED = 20000;

        private final Handler mMainThreadHandler;

        public Dispatcher() {
            mMainThreadHandler = new Handler(Looper.getMainLooper(), this);
        }

        @AnyThread
        public void dispatchCameraNotOpened() {
            mMainThreadHandler.sendEmptyMessage(MSG_CAMERA_NOT_OPENED);
        }

        @AnyThread
        public void dispatchCameraOpened() {
            mMainThreadHandler.sendEmptyMessage(MSG_CAMERA_OPENED);
        }

        @Override
        @MainThread
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_CAMERA_NOT_OPENED:
                    if (mState != STATE_NONE) {
                        onCameraNotOpened();
                    }
                    return true;

                case MSG_CAMERA_OPENED:
                    if (mState != STATE_NONE) {
                        onCameraOpened();
                    }
                    return true;

                default:
                    return false;
            }
        }

        @MainThread
        public void openCameraAsync() {
            handleOpenCameraAsync();
        }

        public void postDelayed(@NonNull Runnable runnable, long delayMillis) {
            mMainThreadHandler.postDelayed(runnable, delayMillis);
        }

        public void removeCallbacks(@NonNull Runnable runnable) {
            mMainThreadHandler.removeCallbacks(runnable);
        }
    }
}
