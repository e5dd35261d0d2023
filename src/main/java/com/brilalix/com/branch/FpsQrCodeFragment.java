/*
 * Runs the QR scan screen: a child CaptureFragment does camera decoding, and an album picker lets
 * an image file be decoded instead. Camera results arrive in onAnalyzeSuccess, and album results
 * go from onActivityResult code 6 to QRCodeEncoder.decodeFile and back through this fragment's
 * ScanCallback. Both paths reach handleScanResult, which either posts the payload for script
 * handling or shows an error dialog. showLoading, hideLoading and the dialogs call setScanEnabled
 * so decoding pauses while something else is on screen. Request codes are 4099 for camera, 4102
 * for storage and 6 for the picker.
 */
package com.brilalix.com.branch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.QrPayloadValidator;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.zxing.capture.CaptureFragment;
import com.brilalix.com.utils.zxing.encode.QRCodeEncoder;
import com.brilalix.com.utils.zxing.view.ViewfinderView;
import com.brilalix.com.widget.LoadingDialog;

import java.util.List;

public class FpsQrCodeFragment extends BaseFragment implements View.OnClickListener, QRCodeEncoder.ScanCallback, ViewfinderView.AlbumClickListener, ViewfinderView.TorchClickListener {

    private static final String TAG = "g";
    private CaptureFragment captureManager;
    private androidx.appcompat.app.AlertDialog alertDialog;
    private Vibrator vibrator;
    private ViewfinderView viewfinderView;
    private FrameLayout recordLayout;
    private LinearLayout collectionLayout;
    private LinearLayout toolbarLayout;
    private LoadingDialog loadingDialog;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        toolbarLayout = view.findViewById(R.id.layoutToolbar);
        initToolbar(view);
        loadingDialog = new LoadingDialog(getContext());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_fpsqrcode;
    }

    @Override
    public void initListeners() {
        // The scanner is built only when the fragment is visible here; if it is hidden,
        // captureManager stays null, setScanEnabled and refreshPreviewBackground do nothing and
        // onResume finds no viewfinder.
        if (!isHidden()) {
            initScanner();
            if (!PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                // Both the grant and the denial for 4099 end in refreshPreviewBackground, which
                // picks the preview colour.
                PermissionHelper.requestPermission(FpsQrCodeFragment.this, Permissions.CAMERA, 4099, FpsQrCodeFragment.this, null);
            }
        }
        AppUtils.getInstance().reportPage("MBA", "SCANQRCODE", "FPSScanQRCodePage");
    }

    @Override
    public void initData() {
        // These layouts are found in initToolbar, so initView must run before initData.
        collectionLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
    }

    private void initToolbar(View view) {
        AppCompatTextView tvTitle = view.findViewById(R.id.tvTitle);
        ImageView ivBack = view.findViewById(R.id.ivBack);
        collectionLayout = view.findViewById(R.id.llCollection);
        recordLayout = view.findViewById(R.id.flRecord);
        tvTitle.setText(R.string.fps_title);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    public void onDenied(int requestCode, List<String> deniedPermissions) {
        super.onDenied(requestCode, deniedPermissions);
        if (requestCode == 4099) {
            refreshPreviewBackground();
        }
    }

    @Override
    public void onGranted(int requestCode, List<String> grantedPermissions) {
        super.onGranted(requestCode, grantedPermissions);
        switch (requestCode) {
            case 4099:
                refreshPreviewBackground();
                break;
            case 4102:
                // Opens the album only after a 4102 grant; openAlbum checks the permission again
                // itself.
                if (PermissionUtils.isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                    openAlbum();
                }
                break;
        }
    }

    @Override
    public boolean isFullScreen() {
        // Shows the go-home dialog as a side effect every time this is queried, then reports full
        // screen.
        showGoHomeDialog();
        return true;
    }

    @Override
    public void onAlbumClick() {
        openAlbum();
    }

    @Override
    public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
        Logger.error(TAG, "onAnalyzeSuccess:--" + result);
        handleScanResult(result);
    }

    private void openAlbum() {
        // Without the storage grant this requests it under 4102 instead, and onGranted (none
        // refused) calls back in here once it is granted.
        if (PermissionUtils.isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
            // Cleared while the picker is open; case 6 sets it back to true whatever the picker
            // returns.
            AppConstants.isEnabledFlag = false;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 6);
        } else {
            PermissionHelper.requestPermission(FpsQrCodeFragment.this, Permissions.READ_EXTERNAL_STORAGE, 4102, FpsQrCodeFragment.this);
        }
    }

    private void initScanner() {
        captureManager = new CaptureFragment();
        captureManager.setScanCallback(this);
        // handleScanResult uses this vibrator without a null check, so a scan result needs
        // initScanner to have run.
        vibrator = (Vibrator) getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.flScan, captureManager);
        transaction.commit();
        captureManager.setTopViews(null, toolbarLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4099:
                if (PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                    PermissionUtils.shouldShowRationale(getMainActivity(), Permissions.CAMERA.getPermission());
                }
                break;
            case 4102:
                if (PermissionUtils.isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                    openAlbum();
                }
                break;
            case 6:
                AppConstants.isEnabledFlag = true;
                // Only an OK result with a data URI is decoded; cancelling just restores the flag.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    Uri mImageUri = data.getData();
                    QRCodeEncoder.decodeFile(FileUtil.getPathFromUri(getContext(), mImageUri), this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Pauses scanning before the event is posted; an unknown view id posts an empty script.
        showLoading();
        String script = "";
        switch (v.getId()) {
            case R.id.llCollection:
                script = "callAbkAction('qrcode/myQRCode')";
                break;
            case R.id.flRecord:
                script = "callAbkAction('transfer/record','fromKey=myQRCode')";
                break;
            default:
                break;
        }
        EventBus.getInstance().post(new EventMessage("key_call_fps_js", script));
    }

    @Override
    public void onDestroy() {
        // Dismisses any loading dialog and re-enables decoding before clearing the timeout flag.
        hideLoading();
        getMainActivity().setMbkTimeoutFlag(false);
        super.onDestroy();
    }


    /**
     * Without the camera permission the preview surface is painted black; with it the surface is
     * transparent so the camera image shows through.
     */
    private void refreshPreviewBackground() {
        if (captureManager != null && captureManager.getSurfaceView() != null) {
            if (PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                captureManager.getSurfaceView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            } else {
                captureManager.getSurfaceView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again on every resume, because the viewfinder belongs to the child scanner; it
        // stays null when no scanner was built.
        viewfinderView = captureManager != null ? captureManager.getViewfinderView() : null;
        if (viewfinderView != null) {
            viewfinderView.setLabelText(getResources().getString(R.string.fps_album_label));
            viewfinderView.setLabelTitle(getResources().getString(R.string.fps_qrtitle));
            viewfinderView.setTorchId(R.mipmap.fps_torch);
            viewfinderView.setAlbumId(R.mipmap.fps_album);
            viewfinderView.setOnAlbumClickListener(this);
            viewfinderView.setOnTorchClickListener(this);
        }
        refreshPreviewBackground();
    }

    @Override
    public void onTorchClick() {
        QRCodeEncoder.toggleTorch(getContext());
    }

    @Override
    public void onReadError() {
        // Decoding stays paused until the dialog is confirmed, which resumes it and asks for a
        // preview restart.
        setScanEnabled(false, false);
        alertDialog = DialogUtils.showMessageDialog(getContext(),
                LanguageUtil.getLocalizedString(getContext(), R.string.fps_readerror_tip),
                LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        alertDialog.dismiss();
                        setScanEnabled(true, true);
                    }
                });
        alertDialog.show();
    }

    public void goBack() {
        getMainActivity().goBackFragment(true);
    }

    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // Every showLoading pauses decoding; hideLoading resumes it but sends no restart message.
        setScanEnabled(false, false);
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        setScanEnabled(true, false);
    }

    // Pauses or resumes decoding; optionally asks the scanner to restart its preview
    private void setScanEnabled(boolean enabled, boolean sendMessage) {
        // All callers come through here, so with no scanner every pause or resume is skipped.
        if (captureManager == null) return;
        if (enabled) {
            captureManager.setScanEnabled(true);
            // The restart message is sent 500 ms late, and only when a restart is asked for and
            // the scanner has a handler.
            if (sendMessage && captureManager.getHandler() != null) {
                Message message = Message.obtain();
                message.what = R.id.restart_preview;
                captureManager.getHandler().sendMessageDelayed(message, 500L);
            }
        } else {
            captureManager.setScanEnabled(false);
        }
    }

    private void handleScanResult(String result) {
        setScanEnabled(false, false);
        // Pattern {50, 100} with repeat -1: wait 50 ms, vibrate 100 ms, once.
        vibrator.vibrate(new long[]{50, 100}, -1);
        if (viewfinderView != null) {
            viewfinderView.setLabelText(getResources().getString(R.string.fps_checking));
        }
        // A valid payload shows loading, which keeps scanning paused, and posts the result. An
        // invalid one shows a dialog whose confirm resumes scanning with a preview restart.
        if (QrPayloadValidator.isValid(result)) {
            if (viewfinderView != null) {
                viewfinderView.setLabelText(getResources().getString(R.string.fps_album_label));
            }
            showLoading();
            EventBus.getInstance().post(new EventMessage("key_call_scan_result_js", result));
        } else {
            if (viewfinderView != null) {
                viewfinderView.setLabelText(getResources().getString(R.string.fps_album_label));
            }
            alertDialog = DialogUtils.showMessageDialog(getContext(),
                    LanguageUtil.getLocalizedString(getContext(), R.string.fps_checkerror_tip),
                    LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                    new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            alertDialog.dismiss();
                            setScanEnabled(true, true);
                        }
                    });
            alertDialog.show();
        }

    }
}
