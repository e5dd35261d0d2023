/*
 * Shows a captured ID card image for confirmation, then either returns a retake or continue result
 * or encrypts and uploads the images. The captured bitmaps live in the shared GlobalConfig.bitmaps
 * list, which holds two entries after the front side and four after the back; bindListeners picks
 * the preview image and buttons from that count. Tapping finish encrypts the images with a fresh
 * AES key, wraps the key with RSA and hands everything to IdvVerifyPresenter. The presenter's
 * ResultCallback replies end the activity with code 529 on success, or 530 with an error code. The
 * close button pauses the voice prompt and opens the agreement dialog, whose cancel ends with
 * DJ001 and whose retry resumes the prompt.
 */
package com.alrodor.sdklibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrodor.sdklibrary.R;
import com.alrodor.sdklibrary.analytics.GaEventRecorder;
import com.alrodor.sdklibrary.bean.IdvImageData;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.listener.ResultCallback;
import com.alrodor.sdklibrary.model.IdvApiModel;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;
import com.alrodor.sdklibrary.presenter.IdvVerifyPresenter;
import com.alrodor.sdklibrary.util.AesUtils;
import com.alrodor.sdklibrary.util.AssetUtils;
import com.alrodor.sdklibrary.util.DeviceWhitelist;
import com.alrodor.sdklibrary.util.DialogHelper;
import com.alrodor.sdklibrary.util.DisplayUtil;
import com.alrodor.sdklibrary.util.GlobalConfig;
import com.alrodor.sdklibrary.util.RandomUtils;
import com.alrodor.sdklibrary.util.RsaUtil;
import com.alrodor.sdklibrary.util.SoundPlayer;
import com.alrodor.sdklibrary.view.AgreementDialog;
import com.alrodor.sdklibrary.view.RoundAngleImageView;

/**
 * IdvPreViewActivity
 * <p>
 * 確認畫面
 */
public class IdvPreViewActivity extends IdvBaseActivity implements View.OnClickListener, ResultCallback, AgreementDialog.AgreementListener {
    private RoundAngleImageView previewImage;
    private TextView reCapButton, reCapButton2, finishButton, continueButton, typeLabel;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * resultIntent is created in initData; the callbacks and error paths add their extras to it
     * before it is returned with setResult.
     */
    private Intent captureIntent, resultIntent;
    private IdvRequestData requestData;
    private RelativeLayout closeLayout;
    /**
     * A new random key is made for each upload; the same key encrypts all three images, and its
     * RSA-encrypted bytes travel as the meta picture.
     */
    private String aesKey;

    /**
     * 结束Activity
     *
     * @param resultCode 返回的结果码
     * @param data       Intent
     */
    private void finishWithResult(int resultCode, Intent data) {
        // The analytics event is recorded on every exit through this method, success or error,
        // before the result is set.
        new GaEventRecorder(requestData).recordEvent("2505", 0L, true, "DJ000");
        setResult(resultCode, data);
        finish();
    }

    /**
     * 返回错误结果并关闭Activity
     *
     * @param errorCode    错误码
     * @param errorMessage 错误信息
     */
    private void finishWithError(String errorCode, String errorMessage) {
        resultIntent.putExtra("idvErrorCode", errorCode);
        resultIntent.putExtra("idvErrorMsg", errorMessage);
        finishWithResult(530, resultIntent);
    }

    /**
     * 加密图片并启动上传
     */
    private void encryptAndUpload() {
        // Stops the static timer held by IdvTutorialActivity so it cannot fire while encryption
        // and upload run.
        IdvTutorialActivity.timeoutTimer.cancel();
        aesKey = RandomUtils.generateRandomString();
        // The shown front is index 0 when DeviceWhitelist.enabled and index 1 otherwise, so with
        // the flag on pic1 and pic2 both come from bitmap 0; index 2 is the back original, which
        // needs four bitmaps in the list.
        byte[] shownFrontEncrypt = AesUtils.encrypt(AssetUtils.bitmapToJpegBytes(DeviceWhitelist.enabled ? GlobalConfig.bitmaps.get(0) : GlobalConfig.bitmaps.get(1)), aesKey, requestData);
        byte[] originalFrontEncrypt = AesUtils.encrypt(AssetUtils.bitmapToJpegBytes(GlobalConfig.bitmaps.get(0)), aesKey, requestData);
        byte[] originalBackEncrypt = AesUtils.encrypt(AssetUtils.bitmapToJpegBytes(GlobalConfig.bitmaps.get(2)), aesKey, requestData);
        byte[] rsaEncrypt = RsaUtil.rsaEncrypt(this, aesKey.getBytes(), requestData);
        // All four encryptions run before any check, and AES failure is tested first, so if both
        // AES and RSA fail the error reads "AES encrypt error".
        if (shownFrontEncrypt == null || originalFrontEncrypt == null || originalBackEncrypt == null) {
            finishWithError("DJ022", "AES encrypt error");
            return;
        }
        if (rsaEncrypt == null) {
            finishWithError("DJ022", "RSA encrypt error");
            return;
        }
        IdvImageData idvImageData = new IdvImageData();
        idvImageData.setPic1(shownFrontEncrypt);
        idvImageData.setPic2(originalFrontEncrypt);
        idvImageData.setPic3(originalBackEncrypt);
        idvImageData.setMetaPic(rsaEncrypt);
        // This activity is passed as the ResultCallback, so the verification outcome returns
        // through onSuccess or onFailure.
        IdvVerifyPresenter verifyHelper = new IdvVerifyPresenter(this, requestData, idvImageData, this);
        verifyHelper.startVerification();
    }

    @Override
    public void bindViews() {
        previewImage = findViewById(R.id.ivPic1);
        reCapButton = findViewById(R.id.tvReCap);
        reCapButton2 = findViewById(R.id.tvReCap2);
        finishButton = findViewById(R.id.tvFinish);
        continueButton = findViewById(R.id.tvContinue);
        typeLabel = findViewById(R.id.tvType);
        closeLayout = findViewById(R.id.rltClose);
        reCapButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        reCapButton2.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
    }

    @Override
    public void bindListeners() {
        // Uses previewImage, so bindViews must already have run.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) previewImage.getLayoutParams();
        layoutParams.width = DisplayUtil.getScreenWidth(this) - DisplayUtil.dp2px(this, 50f);
        // The height keeps a fixed ratio to the width: a 1080 px screen at density 3 loses 150 px
        // for 50 dp, giving a width of 930 and a height of (int)(930 × 0.6306075) = 586.
        layoutParams.height = (int) ((float) layoutParams.width * 0.6306075f);
        previewImage.setLayoutParams(layoutParams);

        // Any list size other than 2 or 4 leaves the default preview and button layout untouched.
        switch (GlobalConfig.bitmaps.size()) {
            case 2:
                previewImage.setImageBitmap(DeviceWhitelist.enabled ? GlobalConfig.bitmaps.get(0) : GlobalConfig.bitmaps.get(1));
                typeLabel.setText(getResources().getString(R.string.pre_font));
                SoundPlayer.getInstance().play("front_pre");
                break;


            // After the back side, continue and the first retake are hidden, and finish plus the
            // back-only retake are shown.
            case 4:
                previewImage.setImageBitmap(DeviceWhitelist.enabled ? GlobalConfig.bitmaps.get(2) : GlobalConfig.bitmaps.get(3));
                continueButton.setVisibility(View.GONE);
                reCapButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                reCapButton2.setVisibility(View.VISIBLE);
                typeLabel.setText(getResources().getString(R.string.pre_back));
                SoundPlayer.getInstance().play("back_pre");
                break;

        }
    }

    @Override
    public void initData() {
        resultIntent = new Intent();
        requestData = (IdvRequestData) getIntent().getSerializableExtra("PARAMS");
    }

    @Override
    public void onCancel() {
        // Cancelling the agreement dialog ends the flow with error DJ001 and result 530.
        finishWithError("DJ001", "SDK：Action Cancel");
    }

    @Override
    public void onRetry() {
        // Resumes the prompt that the close click paused before opening the dialog.
        SoundPlayer.getInstance().resume();
    }

    @Override
    public void onSuccess(String idvSeqNum, String idvFID) {
        IdvApiModel.getInstance().sendSimpleLog(ApiBuilder.build().param(requestData).context(this).command(100), "captureIDImage success idvSeqNum4 = " + idvSeqNum + " and idvFID4 = " + idvFID);
        resultIntent.putExtra("idvSeqNum", idvSeqNum);
        resultIntent.putExtra("idvFID", idvFID);
        finishWithResult(529, resultIntent);
    }

    @Override
    public void onFailure(String errorCode, String errorMessage) {
        finishWithError(errorCode, errorMessage);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    public void onClick(View v) {
        // The branches that set a result fall through to finish() at the end; finish and close
        // return early so the activity stays open.
        int i = v.getId();
        if (i == R.id.tvContinue) {
            SoundPlayer.getInstance().stop();
            setResult(533, resultIntent);
        } else if (i == R.id.tvReCap) {
            SoundPlayer.getInstance().stop();
            // Retaking from the front clears every stored bitmap and returns 532.
            GlobalConfig.bitmaps.clear();
            setResult(532, resultIntent);
        } else if (i == R.id.tvFinish) {
            // Disables close, finish and retake first so a second tap cannot start a second
            // upload.
            DisplayUtil.disableViews(closeLayout, finishButton, reCapButton2);
            SoundPlayer.getInstance().stop();
            encryptAndUpload();
            return;
        } else if (i == R.id.tvReCap2) {
            SoundPlayer.getInstance().stop();
            // Index 3 is removed before index 2 so that the first removal does not shift the
            // element meant for the second; this leaves only the front pair.
            GlobalConfig.bitmaps.remove(3);
            GlobalConfig.bitmaps.remove(2);
            setResult(533, resultIntent);
        } else if (i == R.id.rltClose) {
            SoundPlayer.getInstance().pause();
            DialogHelper.showAgreementDialog(this, this);
            return;
        } else {
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idv_preview);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sends a local broadcast with this action and extra as soon as the preview opens.
        captureIntent = new Intent("com.brilalix.CaptureImageAction");
        captureIntent.putExtra("CaptureImageExtra", "IDVExitCaptureImageNotification");
        localBroadcastManager.sendBroadcast(captureIntent);
    }
}
