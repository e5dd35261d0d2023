/*
 * Runs camera capture of each side of a document and hands every shot to a preview screen.
 * initData hides the capture view's own buttons and, when the engine loads, attaches an image
 * scenario whose callbacks return here; bindListeners waits for the first layout to place the
 * title, the bottom text and a card-shaped frame sized from the screen width. onImageCaptured
 * crops and rotates the shot, appends bitmaps to GlobalConfig.bitmaps and opens IdvPreViewActivity
 * under request 528, whose result code either finishes this activity or restarts capture for the
 * front or back side. Local broadcasts announce entering and leaving capture.
 */
package com.alrodor.sdklibrary.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.rtr.IImagingCoreAPI;
import com.mitavik.mobile.uicomponents.CaptureView;
import com.mitavik.mobile.uicomponents.internal.ui.tipview.TipTextView;
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario;
import com.alrodor.sdklibrary.R;
import com.alrodor.sdklibrary.analytics.GaEventRecorder;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.model.IdvApiModel;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;
import com.alrodor.sdklibrary.util.BitmapRotator;
import com.alrodor.sdklibrary.util.DebugLog;
import com.alrodor.sdklibrary.util.DialogHelper;
import com.alrodor.sdklibrary.util.DisplayUtil;
import com.alrodor.sdklibrary.util.EngineHolder;
import com.alrodor.sdklibrary.util.GlobalConfig;
import com.alrodor.sdklibrary.util.SoundPlayer;
import com.alrodor.sdklibrary.view.ConfirmDialog;
import com.alrodor.sdklibrary.view.IDVCaptureFrameView;

public class IdvCaptureActivity2 extends IdvBaseActivity  implements ViewTreeObserver.OnGlobalLayoutListener
        , ImageCaptureScenario.Callback {
    /**
     * Pixel width read in initData; both the frame geometry and the title and bottom offsets are
     * computed from it.
     */
    private int screenWidth;

    private FrameLayout rootLayout;
    private CaptureView captureView;
    private IDVCaptureFrameView frameView;
    private TextView titleView;
    private TextView bottomView;
    private ImageView closeButton;
    private ImageCaptureScenario captureScenario;
    private CaptureView.UISettings uiSettings;
    private IdvRequestData requestData;
    /**
     * One result intent shared by the success path and every error path; it is created in initData
     * and must exist before finishWithError can run.
     */
    private Intent resultIntent;

    /**
     * Current title, front or back; it is kept so the frame can be redrawn with the same text
     * after a layout pass.
     */
    private String captureTitle;
    private String ocrMessage;
    private TipTextView tipView;

    private Engine engine;
    /**
     * Last frame rectangle from layoutCardFrame, reused when onActivityResult switches the title
     * between sides.
     */
    private RectF documentRect;

    /**
     * True until the first window focus, so the front-side sound plays once per creation rather
     * than on every focus change.
     */
    private boolean pendingFrontCapture;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;
    /**
     * A single intent is reused for the enter and exit notifications; each send first overwrites
     * its CaptureImageExtra value.
     */
    private Intent captureIntent;

    /**
     * Width left after equal margins on both sides, e.g. 1080 px with a 120 px margin gives 840.
     */
    private int computeMaxWidth(int margin) {
        return screenWidth - margin * 2;
    }

    private void finishWithResult(int resultCode, Intent intent) {
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Every failure finishes with result code 265, carrying idvErrorCode and idvErrorMsg for the
     * caller.
     */
    private void finishWithError(String errorCode, String errorMsg) {
        resultIntent.putExtra("idvErrorCode", errorCode);
        resultIntent.putExtra("idvErrorMsg", errorMsg);
        finishWithResult(265, resultIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idv_capture2);
        // Keeps the display awake while the camera waits for a document.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pendingFrontCapture = true;
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        captureIntent = new Intent("com.brilalix.CaptureImageAction");
        captureIntent.putExtra("CaptureImageExtra", "IDVEnterCaptureImageNotification");
        localBroadcastManager.sendBroadcast(captureIntent);
    }

    @Override
    protected void onDestroy() {
        // Sends the exit notification through the same intent that announced entry, then drops
        // this activity's own layout listener before the view tree goes away.
        captureIntent.putExtra("CaptureImageExtra", "IDVExitCaptureImageNotification");
        localBroadcastManager.sendBroadcast(captureIntent);
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroy();
    }

    @Override
    public void bindViews() {
        rootLayout = findViewById(android.R.id.content);
        captureView = findViewById(R.id.cvView);
        titleView = findViewById(R.id.tvTitle);
        bottomView = findViewById(R.id.tvBottom);
        frameView = findViewById(R.id.cpView);
        closeButton = findViewById(R.id.ivClose);
        tipView = findViewById(R.id.uic_image_capture_tip_text_view);
        // The tip text is turned 90 degrees to match the sideways title and bottom texts.
        tipView.setRotation(90);
    }

    @Override
    public void bindListeners() {

        captureTitle = getResources().getString(R.string.capture_title_front);
        ocrMessage = getResources().getString(R.string.ocr_msg);

        // Each of these listeners removes itself first, so it runs once, after the first layout,
        // when the view's height is known.
        titleView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Shifts the title toward the right edge, e.g. width 1080, height 60 and
                        // 10 dp = 30 px give 540 - 30 - 30 = 480 px.
                        titleView.setTranslationX(screenWidth/2
                                - titleView.getHeight()/2
                                - DisplayUtil.dpToPx(IdvCaptureActivity2.this,10));
                    }
                });

        bottomView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // The same offset with the sign flipped moves the bottom text an equal
                        // distance toward the left edge.
                        bottomView.setTranslationX(-(screenWidth/2
                                - bottomView.getHeight()/2
                                - DisplayUtil.dpToPx(IdvCaptureActivity2.this,10)));
                    }
                });
        // The frame needs the capture view's measured height, which is only valid after layout.
        captureView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        captureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        layoutCardFrame(captureView.getMeasuredHeight());
                    }
                }
        );
    }

    @Override
    public void initData() {
        screenWidth = DisplayUtil.getScreenWidth(this);
        // Created before initEngine because a failed engine load calls finishWithError, which
        // writes into this intent.
        resultIntent = new Intent();
        // The request parameters travel on to the preview activity, the event recorder and the
        // error log.
        requestData = (IdvRequestData) getIntent().getExtras().getSerializable("PARAMS");
        engine = initEngine();
        // ui style config.
        captureView = findViewById(R.id.cvView);
        uiSettings = captureView.getUISettings();
        // All built-in buttons are hidden, leaving capture to the scenario and cancel to
        // onCancelButtonClick.
        uiSettings.setFlashlightButtonVisible(false);
        uiSettings.setGalleryButtonVisible(false);
        uiSettings.setAutoCaptureButtonVisible(false);
        uiSettings.setCaptureButtonVisible(false);
        uiSettings.setCancelButtonVisible(false);

        // When the engine failed to load no scenario is attached; finishWithError has already been
        // called.
        if (null != engine) {
            captureScenario = new ImageCaptureScenario(engine);
            // The scenario's own cropping is off because onImageCaptured crops with the reported
            // document boundary itself.
            captureScenario.setCropEnabled(false);
            captureScenario.setCallback(this);
            captureView.setCaptureScenario(captureScenario);
        }

        GaEventRecorder gaEventRecorder = new GaEventRecorder(requestData);
        gaEventRecorder.recordEvent("2201"
                , 0
                , false
                , "DJ000");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the preview screen started in onImageCaptured is handled; other request codes are
        // ignored.
        if (528 == requestCode) {
            if (529 == resultCode) {
                // Result code 529 copies idvSeqNum and idvFID into the result and finishes with
                // 264; the 10 ms post lets onActivityResult return before finish runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resultIntent.putExtra("idvSeqNum", data.getStringExtra("idvSeqNum"));
                        resultIntent.putExtra("idvFID", data.getStringExtra("idvFID"));
                        finishWithResult(264, resultIntent);
                    }
                }, 10);
            } else if (530 == resultCode) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Result code 530 passes the preview's error code and message straight
                        // through as this activity's error.
                        finishWithError(data.getStringExtra("idvErrorCode"),data.getStringExtra("idvErrorMsg"));
                    }
                }, 10);

            } else if (533 == resultCode) {
                // Result code 533 switches to the back side: new title, redrawn frame text,
                // back-side sound and a fresh capture.
                captureTitle = getResources().getString(R.string.capture_title_back);
                titleView.setText(captureTitle);
                frameView.setTexts(captureTitle, ocrMessage, documentRect);
                SoundPlayer.getInstance().play("back_cap");
                captureScenario.start();
            } else if (532 == resultCode) {
                // Result code 532 repeats the front side the same way, e.g. after the user chose
                // to retake it.
                captureTitle = getResources().getString(R.string.capture_title_front);
                titleView.setText(captureTitle);
                frameView.setTexts(captureTitle, ocrMessage, documentRect);
                SoundPlayer.getInstance().play("front_cap");
                captureScenario.start();
            }
        }
    }


    private Engine initEngine() {
        try {
            // Any Throwable from engine setup, errors included, ends the activity with DJ029 and
            // yields a null engine.
            EngineHolder.initEngine(getApplication());
            return EngineHolder.getEngine();
        } catch (Throwable t) {
            finishWithError("DJ029","SDK ERROR");
            return null;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onGlobalLayout() {
        // captureView can still be null before bindViews or initData has run.
        if (captureView != null) {
            layoutCardFrame(captureView.getMeasuredHeight());
        }
    }

    @Override
    public void onImageCaptured(@NonNull ImageCaptureScenario.Result result) {
        // A null result ends the flow with DJ031 instead of reaching the crop.
        if(result == null){
            finishWithError("DJ031","documentCaptureResult == null");
            return;
        }
        Bitmap bitmap = result.getBitmap();

        // crop
        IImagingCoreAPI api = engine.createImagingCoreAPI();
        // Load image for processing
        IImagingCoreAPI.Image image = api.loadImage(bitmap);
        // Get crop operation for cropping
        IImagingCoreAPI.CropOperation cropOperation = api.createCropOperation();
        // Set document corners for cropping
        cropOperation.DocumentBoundary = result.getDocumentBoundary();
        // Set the width of document
        cropOperation.DocumentWidth = 53.98f;
        // Set the height of document
        cropOperation.DocumentHeight = 85.6f;

        // If the crop rejects its arguments the failure is logged, and the raw bitmap rotated by
        // -90 degrees is added anyway, so capture goes on.
        try {
            cropOperation.apply(image);
            GlobalConfig.bitmaps.add(BitmapRotator.rotate(bitmap, -90f));
        } catch (IllegalArgumentException exception) {
            DebugLog.error("TAG", "IllegalArgumentException:" + exception.getMessage());
            IdvApiModel.getInstance().sendSimpleLog(ApiBuilder.build()
                    .param(requestData)
                    .context(this)
                    .command(100), "IllegalArgumentException:" + exception.getMessage());
            GlobalConfig.bitmaps.add(BitmapRotator.rotate(bitmap, -90f));
        }

        // rotate
        IImagingCoreAPI.RotateOperation rotateOperation = api.createRotateOperation();
        // The engine image is rotated by -90 degrees after the crop, and its bitmap is appended
        // after the rotated raw bitmap, so each capture adds two entries.
        rotateOperation.Angle = -90;
        rotateOperation.apply(image);

        GlobalConfig.bitmaps.add(image.toBitmap());

        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAMS", requestData);

        Intent intent = new Intent(this, IdvPreViewActivity.class);
        intent.putExtras(bundle);
        // The preview's reply arrives in onActivityResult under request code 528.
        startActivityForResult(intent, 528);
    }

    @Override
    public void onError(@NonNull Exception exception) {
        // Exceptions without a message still yield a readable text, and they share error code
        // DJ031 with the null-result case.
        String errMsg = "onError:" + (exception.getMessage() != null ? exception.getMessage() : "unknown_error");
        finishWithError("DJ031",errMsg);
    }

    /**
     * Fits a portrait card frame into the capture view: it starts with 40 dp side margins, widens
     * them in 10 dp steps until the card's height fits between two top-bar heights, then centres
     * the card vertically. With screen 1080, margin 120, capture height 1800 and top bar 150, the
     * height is 1332 ≤ 1500, so the frame is (120, 234, 960, 1566).
     */
    private void layoutCardFrame(int captureViewHeight) {
        FrameLayout topLayout = (FrameLayout) closeButton.getParent();
        int xOffset = DisplayUtil.dpToPx(this, 40);
        int width = heightToCardWidth(computeMaxWidth(xOffset));
        int viewTopHeight = measureHeight(topLayout);

        // Each pass narrows the card, so its height shrinks until it fits the space left above and
        // below.
        while (width > captureViewHeight - 2 * viewTopHeight) {
            xOffset += DisplayUtil.dpToPx(this, 10);
            width = heightToCardWidth(computeMaxWidth(xOffset));
        }
        // Centres vertically: 1800 / 2 - 1332 / 2 = 234.
        int yOffset = captureViewHeight / 2 - width / 2;
        int left = xOffset;
        int right = screenWidth - xOffset;
        int top = yOffset;
        int bottom = yOffset + width;

        documentRect = new RectF(left, top, right, bottom);
        frameView.setTexts(captureTitle, ocrMessage, documentRect);
    }

    /**
     * Scales a width by 85.6 / 53.98, the document's height over its width; for example 840
     * becomes (int) 1332.05 = 1332.
     */
    private int heightToCardWidth(int height) {
        return (int) (height * 85.6f / 53.98f);
    }

    /**
     * Measuring with UNSPECIFIED specs gives the view's natural height, which can differ from its
     * laid-out height.
     */
    public int measureHeight(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        return view.getMeasuredHeight();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume also re-sends the enter notification, so listeners hear it again after
        // returning from the preview.
        captureView.startCamera();
        captureIntent.putExtra("CaptureImageExtra", "IDVEnterCaptureImageNotification");
        localBroadcastManager.sendBroadcast(captureIntent);
    }

    @Override
    protected void onPause() {
        // The camera stops before the base pause so it is released while the activity is still
        // fully active.
        captureView.stopCamera();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus plays the front-side prompt once the window is actually shown.
        if(pendingFrontCapture){
            SoundPlayer.getInstance().play("front_cap");
            pendingFrontCapture = false;
        }
    }

    /**
     * Capture and sound pause while the dialog is open; cancelling ends with DJ001, and continuing
     * restarts both.
     */
    public void onCancelButtonClick(View v) {
        captureView.stopCamera();
        SoundPlayer.getInstance().pause();
        DialogHelper.showConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                finishWithError("DJ001","SDK：Action Cancel");
            }

            @Override
            public void onContinue() {
                captureView.startCamera();
                SoundPlayer.getInstance().resume();
            }
        });
    }

}
