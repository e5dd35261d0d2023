package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFocusCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPicturesTakenCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraResolutionResolver;
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult;
import com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution;
import com.mitavik.mobile.uicomponents.internal.ui.camera.ShutterCallbackCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.legacy.ByteArrayToRotatedBitmapKt;
import com.mitavik.mobile.uicomponents.internal.ui.camera.legacy.RotationLegacy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/**
 * Back camera through the camera2 API, used for 4K preview on devices with FULL hardware support.
 * Preview frames reach the raw data proxy as YUV_420_888 images; pictures are taken as JPEG.
 */
public class Camera2 implements CameraCompat, CaptureSessionCamera2.Callback {
    private static final String TAG = "Camera2";

    private final Context mContext;
    private final CameraCompatCallbacks mCallbacks;
    @Nullable private final ShutterCallbackCompat mShutterCallback;
    private final AutoFitTextureView mTextureView;
    private final Resolution mPreferredResolution;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CaptureSessionCamera2 mCaptureSession = new CaptureSessionCamera2(this);
    private final CameraManager mManager;
    private boolean mIsFlashlightEnabled;
    private String mCameraId;
    private CameraCharacteristics mCharacteristics;
    private HandlerThread mThread;
    private Handler mHandler;
    private CameraDevice mDevice;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mPreviewRequest;
    private ImageReader mFrameReader;
    private ImageReader mPictureReader;
    private CameraPreviewInfo mPreviewInfo = new CameraPreviewInfo();
    private boolean mIsCameraReady;
    private boolean mIsTakingPicture;
    private volatile boolean mIsOpening;
    private CameraFocusCallback mFocusCallback;
    private CameraPicturesTakenCallback mPicturesTakenCallback;

    private final RawDataProxy mRawDataProxy = new RawDataProxy();

    public Camera2(@NonNull Context context, @NonNull CameraCompatCallbacks callbacks,
                   @Nullable ShutterCallbackCompat shutterCallback, @NonNull AutoFitTextureView textureView,
                   boolean enableFlashlight, Resolution preferredResolution) {
        mContext = context;
        mCallbacks = callbacks;
        mShutterCallback = shutterCallback;
        mTextureView = textureView;
        mIsFlashlightEnabled = enableFlashlight;
        mPreferredResolution = preferredResolution;
        mManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        mCameraId = findBackCamera(mManager);
    }

    @Nullable
    private static String findBackCamera(CameraManager manager) {
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            Logger.e(TAG, "Camera list not available", e);
        }
        return null;
    }

    /**
     * True when the back camera supports the FULL camera2 hardware level.
     */
    public static boolean isFullSupport(@NonNull Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String id = findBackCamera(manager);
        if (id == null) {
            return false;
        }
        try {
            return CameraResolutionResolver.isHardwareLevelSupported(manager.getCameraCharacteristics(id),
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void open() {
        if (mCameraId == null) {
            mIsCameraReady = false;
            mCallbacks.onBackFacingCameraNotFound();
            return;
        }
        if (mThread != null) return;
        try {
            mCharacteristics = mManager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size preferred = new Size(mPreferredResolution.getWidth(), mPreferredResolution.getHeight());
            Size preview = CameraResolutionResolver.getOptimalPreviewSize(preferred, map.getOutputSizes(SurfaceTexture.class));
            Size picture = CameraResolutionResolver.getOptimalPreviewSize(preferred, map.getOutputSizes(ImageFormat.JPEG));
            mPreviewInfo = mPreviewInfo.copy(preview.getWidth(), preview.getHeight(), getOrientation());
            mCaptureSession.setOrientation(mPreviewInfo.getOrientation());
            mThread = new HandlerThread(TAG);
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
            mFrameReader = ImageReader.newInstance(preview.getWidth(), preview.getHeight(), ImageFormat.YUV_420_888, 2);
            mFrameReader.setOnImageAvailableListener(reader -> {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    mRawDataProxy.onImage(image);
                    image.close();
                }
            }, mHandler);
            mPictureReader = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 1);
            mPictureReader.setOnImageAvailableListener(this::onPictureAvailable, mHandler);
            mIsOpening = true;
            mManager.openCamera(mCameraId, mDeviceCallback, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            mIsOpening = false;
            Logger.e(TAG, "Failed to open camera", e);
            mCallbacks.onCameraError(-1);
        }
    }

    private int getOrientation() {
        Integer sensor = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return ((sensor != null ? sensor : 0) - RotationLegacy.getDegrees(rotation) + 360) % 360;
    }

    private final CameraDevice.StateCallback mDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice device) {
            mIsOpening = false;
            if (quitIfReleased()) {
                device.close();
                return;
            }
            mDevice = device;
            mMainHandler.post(() -> {
                if (mTextureView.isAvailable()) {
                    startSession();
                } else {
                    mTextureView.setSurfaceTextureListener(mSurfaceListener);
                }
            });
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice device) {
            mIsOpening = false;
            device.close();
            mDevice = null;
            quitIfReleased();
        }

        @Override
        public void onError(@NonNull CameraDevice device, int error) {
            mIsOpening = false;
            device.close();
            mDevice = null;
            quitIfReleased();
            mMainHandler.post(() -> mCallbacks.onCameraError(error));
        }
    };

    private boolean quitIfReleased() {
        HandlerThread thread = mThread;
        if (thread != null && thread.getLooper() == Looper.myLooper()) {
            return false;
        }
        Looper.myLooper().quitSafely();
        return true;
    }

    private final TextureView.SurfaceTextureListener mSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            startSession();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    private void startSession() {
        if (mDevice == null) return;
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewInfo.getWidth(), mPreviewInfo.getHeight());
            Surface previewSurface = new Surface(texture);
            boolean swap = mPreviewInfo.getOrientation() % 180 != 0;
            mTextureView.setAspectRatio(swap ? mPreviewInfo.getHeight() : mPreviewInfo.getWidth(),
                    swap ? mPreviewInfo.getWidth() : mPreviewInfo.getHeight());
            mPreviewRequest = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequest.addTarget(previewSurface);
            mPreviewRequest.addTarget(mFrameReader.getSurface());
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlashlight();
            mDevice.createCaptureSession(Arrays.asList(previewSurface, mFrameReader.getSurface(), mPictureReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            mSession = session;
                            resume();
                            mMainHandler.post(() -> {
                                mIsCameraReady = true;
                                mCaptureSession.setOrientation(mPreviewInfo.getOrientation());
                                mCallbacks.onCameraReady();
                            });
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            mMainHandler.post(() -> mCallbacks.onCameraError(-2));
                        }
                    }, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Logger.e(TAG, "Failed to start preview", e);
            mCallbacks.onCameraError(-2);
        }
    }

    private void applyFlashlight() {
        if (mPreviewRequest != null) {
            mPreviewRequest.set(CaptureRequest.FLASH_MODE,
                    mIsFlashlightEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        }
    }

    private void onPictureAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        image.close();
        android.graphics.Bitmap picture = ByteArrayToRotatedBitmapKt.getBitmapFromByteArray(data);
        if (picture != null) {
            mCaptureSession.onHandlePictureStored(picture);
        } else {
            mMainHandler.post(() -> {
                mIsTakingPicture = false;
                mCallbacks.onCameraError(-100);
            });
        }
    }

    @Override
    public void onCaptureFinished(@NonNull PhotoCaptureResult result) {
        mIsTakingPicture = false;
        if (mPicturesTakenCallback != null) {
            mPicturesTakenCallback.onPicturesTaken(result);
        }
    }

    @Override
    public void takePicture() {
        mIsTakingPicture = true;
        makePicture();
    }

    @Override
    public void makePicture() {
        if (mSession == null || mDevice == null) {
            mIsTakingPicture = false;
            mCallbacks.onCameraError(-100);
            return;
        }
        try {
            CaptureRequest.Builder request = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(mPictureReader.getSurface());
            request.set(CaptureRequest.JPEG_ORIENTATION, mPreviewInfo.getOrientation());
            if (mShutterCallback != null) {
                mShutterCallback.onShutter();
            }
            mSession.capture(request.build(), null, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            mIsTakingPicture = false;
            mCallbacks.onCameraError(-100);
        }
    }

    @Override
    public void focus(@NonNull Area area) {
        if (mSession == null || mPreviewRequest == null) return;
        try {
            MeteringRectangle rectangle = toMeteringRectangle(area);
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{rectangle});
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mSession.capture(mPreviewRequest.build(), null, mHandler);
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mSession.setRepeatingRequest(mPreviewRequest.build(), new CameraCaptureSession.CaptureCallback() {
                private boolean mReported;

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    Integer state = result.get(android.hardware.camera2.CaptureResult.CONTROL_AF_STATE);
                    if (mReported || (state != null
                            && state != android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            && state != android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                            && state != android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_INACTIVE)) {
                        return;
                    }
                    mReported = true;
                    boolean success = state != null
                            && state == android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                    mMainHandler.post(() -> {
                        if (mFocusCallback != null) {
                            mFocusCallback.onAutoFocus(success);
                        }
                    });
                }
            }, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Logger.e(TAG, "Failed to focus", e);
        }
    }

    private MeteringRectangle toMeteringRectangle(Area area) {
        Rect sensor = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Integer orientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return AreaKt.meteringRectangle(sensor, area, orientation != null ? orientation : 0,
                (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
    }

    @Override
    public void setMeteringArea(@Nullable Area area) {
        if (area == null || mSession == null || mPreviewRequest == null) return;
        mPreviewRequest.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{toMeteringRectangle(area)});
        resume();
    }

    @NonNull
    @Override
    public CameraPreviewInfo getCameraPreviewInfo() {
        if (mDevice == null) {
            throw new IllegalStateException("Camera is not ready");
        }
        return mPreviewInfo;
    }

    @NonNull
    @Override
    public CameraRawDataProxy getRawDataProxy() {
        return mRawDataProxy;
    }

    @Override
    public void pause() {
        if (mSession == null) return;
        try {
            mSession.stopRepeating();
        } catch (CameraAccessException | RuntimeException e) {
            Logger.e(TAG, "Failed to pause preview", e);
        }
    }

    @Override
    public void resume() {
        if (mSession == null || mPreviewRequest == null) return;
        try {
            mSession.setRepeatingRequest(mPreviewRequest.build(), null, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Logger.e(TAG, "Failed to resume preview", e);
        }
    }

    @Override
    public void release() {
        mIsCameraReady = false;
        mIsTakingPicture = false;
        mTextureView.setSurfaceTextureListener(null);
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mDevice != null) {
            mDevice.close();
            mDevice = null;
        }
        if (mFrameReader != null) {
            mFrameReader.close();
            mFrameReader = null;
        }
        if (mPictureReader != null) {
            mPictureReader.close();
            mPictureReader = null;
        }
        if (mThread != null) {
            if (!mIsOpening) {
                mThread.quitSafely();
            }
            mThread = null;
        }
    }

    @Override
    public void destroy() {
        release();
    }

    @Override
    public boolean isCameraReady() {
        return mIsCameraReady;
    }

    @Override
    public boolean hasCamera() {
        return mCameraId != null;
    }

    @Override
    public boolean hasFlashlight() {
        Boolean available = mCharacteristics != null
                ? mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : null;
        return available != null && available;
    }

    @Override
    public boolean isFlashlightEnabled() {
        return mIsFlashlightEnabled;
    }

    @Override
    public void setFlashlightEnabled(boolean enabled) {
        mIsFlashlightEnabled = enabled;
        applyFlashlight();
        resume();
    }

    @Override
    public boolean isTakingPicture() {
        return mIsTakingPicture;
    }

    @Override
    public void setFocusCallback(@Nullable CameraFocusCallback callback) {
        mFocusCallback = callback;
    }

    @Override
    public void setPicturesTakenCallback(@NonNull CameraPicturesTakenCallback callback) {
        mPicturesTakenCallback = callback;
    }

    @Override
    public void removePicturesTakenCallback() {
        mPicturesTakenCallback = null;
    }

    /**
     * camera2 hands frames over as images, so no byte buffers are recycled.
     */
    private static final class RawDataProxy implements CameraRawDataProxy {
        private RawDataCallback mCallback;

        @Override
        public void setRawDataCallback(@Nullable RawDataCallback callback) {
            mCallback = callback;
        }

        @Override
        public void addCallbackBuffer(byte[] buffer) {
        }

        @Override
        public void onImage(@NonNull Image image) {
            if (mCallback != null) {
                mCallback.onImage(image);
            }
        }
    }
}
