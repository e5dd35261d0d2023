/*
 * Wraps a library capture view in a FrameLayout and turns its scenario callbacks into
 * ResultListener calls. Construction inflates the layout and hides the built-in buttons.
 * setCallback then obtains the engine and builds an ImageCaptureScenario, so startCapture has an
 * effect only after a listener is set. A captured frame is loaded into the engine, rotated by -90
 * degrees, encoded as JPEG and returned as front and back images in a CaptureResult. Errors go to
 * onFailure.
 */
package com.alrodor.sdklibrary.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.rtr.IImagingCoreAPI;
import com.mitavik.mobile.uicomponents.CaptureView;
import com.mitavik.mobile.uicomponents.internal.ui.tipview.TipTextView;
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario;
import com.alrodor.sdklibrary.R;
import com.alrodor.sdklibrary.bean.IDVError;
import com.alrodor.sdklibrary.util.AssetUtils;
import com.alrodor.sdklibrary.util.BitmapRotator;
import com.alrodor.sdklibrary.util.EngineHolder;

public class IDVCaptureView extends FrameLayout implements ImageCaptureScenario.Callback {

    private CaptureView captureView;
    private TipTextView tipTextView;
    private CaptureView.UISettings uiSettings;
    private ImageCaptureScenario scenario;
    private ResultListener callback;
    private Engine engine;
    /**
     * onImageCaptured runs the crop operation only when this is false; true returns the whole
     * frame.
     */
    private boolean cropEnabled = true;    //圖片經過裁剪
    /**
     * Card proportions given to the crop operation, narrower than they are tall: 53.98 wide by
     * 85.6 high.
     */
    private final float cardWidth = 53.98f;
    private final float cardHeight = 85.6f;
    private Activity activity;

    public IDVCaptureView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Every constructor inflates the layout; setCallback then creates the scenario. The context must be an
     * Activity, which is also used to reach the Application for the engine.
     */
    public IDVCaptureView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.activity = (Activity) context;
        View layout = inflate(getContext(), R.layout.idv_layout_captureview, this);
        this.captureView = layout.findViewById(R.id.cvView);
        this.tipTextView = layout.findViewById(R.id.uic_image_capture_tip_text_view);
        configureUi();
    }

    public IDVCaptureView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.activity = (Activity) context;
        View layout = inflate(getContext(), R.layout.idv_layout_captureview, this);
        this.captureView = layout.findViewById(R.id.cvView);
        this.tipTextView = layout.findViewById(R.id.uic_image_capture_tip_text_view);
        configureUi();
    }


    /**
     * 設定UI
     */
    private void configureUi() {
        uiSettings = captureView.getUISettings();
        uiSettings.setFlashlightButtonVisible(false);
        uiSettings.setGalleryButtonVisible(false);
        uiSettings.setAutoCaptureButtonVisible(false);
        uiSettings.setCaptureButtonVisible(false);
        uiSettings.setCancelButtonVisible(false);
        // Turns the tip text by 90 degrees; the captured images are likewise turned by -90 degrees
        // in onImageCaptured.
        tipTextView.setRotation(90f);
        // No scenario exists yet at this point, so this only stores the flag; initScenario calls
        // it again to pass the flag on.
        setCropEnabled(true);
    }

    /**
     * 初始化 scenario
     */
    private void initScenario() {
        // Check engine object.
        engine = createEngine();
        // A null engine means setup failed, since createEngine swallows any Throwable, and it is
        // reported as the license error; scenario stays null, so startCapture does nothing.
        if (engine == null) {
            callback.onFailure(IDVError.LICESEN_ERROR);
            return;
        }
        // Set scenario.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop no scenario is created, so this view never captures.
            callback.onFailure(IDVError.INVALID_OS);
        } else {
            scenario = new ImageCaptureScenario(engine);
            // Repeats the call now that scenario exists, so the stored flag reaches it.
            setCropEnabled(true);
            // With manual capture off, the scenario captures on its own once started.
            scenario.setManualCaptureEnabled(false);
            scenario.setCallback(this);
            captureView.setCaptureScenario(scenario);
        }
    }

    private Engine createEngine() {
        Engine engine = null;
        try {
            // Passes the Application rather than the Activity to the engine setup.
            EngineHolder.initEngine(activity.getApplication());
            engine = EngineHolder.getEngine();
        } catch (Throwable throwable) {
        }
        return engine;
    }

    public void startCapture() {
        if (scenario != null) {
            scenario.start();
        }
    }

    public void openCamera() { captureView.startCamera(); }

    public void closeCamera() { captureView.stopCamera(); }

    @Override
    public void onError(Exception e) {
        String errorMsg = "unknown_error";
        if (e.getMessage() != null) {
            errorMsg = e.getMessage();
        }
        // Library errors and empty capture results share the code "DJ031"; the exception message
        // is used when present, otherwise a fixed fallback text.
        callback.onFailure(new IDVError("DJ031", errorMsg));
    }

    @Override
    public void onImageCaptured(ImageCaptureScenario.Result result) {
        // callback is set before the scenario exists, so it is non-null whenever this runs.
        if (result == null) {
            callback.onFailure(new IDVError("DJ031", "SDK Captured Failed"));
            return;
        }
        CaptureResult captureResult = new CaptureResult();
        // Load image.
        Bitmap sourceBitmap = result.getBitmap();
        // engine is non-null here, because the scenario is created only after the engine check
        // passes.
        IImagingCoreAPI api = engine.createImagingCoreAPI();
        IImagingCoreAPI.Image image = api.loadImage(sourceBitmap);
        if (!cropEnabled) {
            // Crop image.
            IImagingCoreAPI.CropOperation cropOperation = api.createCropOperation();
            cropOperation.DocumentBoundary = result.getDocumentBoundary();
            cropOperation.DocumentWidth = cardWidth;
            cropOperation.DocumentHeight = cardHeight;
            Bitmap cardFrontImageBitmap;
            byte[] cardFrontImageBytes;
            try {
                // If apply throws IllegalArgumentException, image keeps the uncropped frame; in
                // both paths the front image is the source bitmap rotated by -90 degrees.
                cropOperation.apply(image);
                cardFrontImageBitmap = BitmapRotator.rotate(sourceBitmap, -90F);
                cardFrontImageBytes = AssetUtils.bitmapToJpegBytes(cardFrontImageBitmap);
            } catch (IllegalArgumentException e) {
                cardFrontImageBitmap = BitmapRotator.rotate(sourceBitmap, -90F);
                cardFrontImageBytes = AssetUtils.bitmapToJpegBytes(cardFrontImageBitmap);
            }
            // Rotate image.
            IImagingCoreAPI.RotateOperation rotateOperation = api.createRotateOperation();
            rotateOperation.Angle = -90;
            rotateOperation.apply(image);
            // The back image comes from the engine image after the crop and the rotation, so on
            // this path front and back are separate bitmaps.
            Bitmap cardBackImageBitmap = image.toBitmap();
            byte[] cardBackImageBytes = AssetUtils.bitmapToJpegBytes(cardBackImageBitmap);

            captureResult.setFrontBitmap(cardFrontImageBitmap);
            captureResult.setBackBitmap(cardBackImageBitmap);
            captureResult.setFrontBytes(cardFrontImageBytes);
            captureResult.setBackBytes(cardBackImageBytes);
        } else {
            // Without cropping, front and back are the same bitmap and the same byte array.
            Bitmap rotateBitmap = BitmapRotator.rotate(image.toBitmap(), -90F);
            byte[] cardFrontImageBytes = AssetUtils.bitmapToJpegBytes(rotateBitmap);
            captureResult.setFrontBitmap(rotateBitmap);
            captureResult.setBackBitmap(rotateBitmap);
            captureResult.setFrontBytes(cardFrontImageBytes);
            captureResult.setBackBytes(cardFrontImageBytes);
        }
        callback.onSuccess(captureResult);
    }

    /**
     * 設定結果監聽: the scenario is made once there is a listener for its errors.
     */
    public void setCallback(ResultListener callback) {
        // The listener must be non-null, because initScenario may report failures through it
        // straight away; each call repeats the engine check and builds a new scenario.
        this.callback = callback;
        initScenario();
    }

    /**
     * 是否裁剪
     * true：不裁剪
     * false：裁剪
     */
    public void setCropEnabled(boolean cropEnabled) {
        // Before the scenario exists only the field changes; afterwards the scenario is updated as
        // well.
        this.cropEnabled = cropEnabled;
        if (scenario != null) {
            scenario.setCropEnabled(cropEnabled);
        }
    }

    public interface ResultListener {
        void  onSuccess(CaptureResult result);
        void onFailure(IDVError error);
    }

    /**
     * An inner, non-static class, so each result keeps a reference to the view that created it.
     */
    public class CaptureResult {
        private Bitmap frontBitmap;
        private Bitmap backBitmap;
        private byte[] frontBytes;
        private byte[] backBytes;

        public Bitmap getFrontBitmap() {
            return frontBitmap;
        }

        public void setFrontBitmap(Bitmap frontBitmap) {
            this.frontBitmap = frontBitmap;
        }

        public void setFrontBytes(byte[] frontBytes) {
            this.frontBytes = frontBytes;
        }

        public Bitmap getBackBitmap() {
            return backBitmap;
        }

        public void setBackBitmap(Bitmap backBitmap) {
            this.backBitmap = backBitmap;
        }

        public void setBackBytes(byte[] backBytes) {
            this.backBytes = backBytes;
        }

        public byte[] getFrontBytes() {
            return frontBytes;
        }

        public byte[] getBackBytes() {
            return backBytes;
        }
    }

}
