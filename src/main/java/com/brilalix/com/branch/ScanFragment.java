/*
 * Runs a QR scanning screen by embedding a CaptureFragment child and configuring it from a "param"
 * JSON argument. A decoded text, whether it comes from the camera or from an image picked in the
 * gallery, goes through an optional whole-text regex check. Text that passes is posted on the
 * EventBus as "key_qr_check_success_js", and a loading dialog is shown that also pauses scanning.
 * Permission requests use code 4099 for the camera and 4102 for storage; the answers come back
 * through onGranted, onDenied and onActivityResult. initView must run before initListeners, which
 * creates the scanner that onResume then dereferences.
 */
package com.brilalix.com.branch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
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
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.zxing.capture.CaptureFragment;
import com.brilalix.com.utils.zxing.encode.QRCodeEncoder;
import com.brilalix.com.utils.zxing.view.ViewfinderView;
import com.brilalix.com.widget.LoadingDialog;

import java.util.List;
import java.util.regex.Pattern;

public class ScanFragment extends BaseFragment
        implements View.OnClickListener, QRCodeEncoder.ScanCallback,
        ViewfinderView.AlbumClickListener, ViewfinderView.TorchClickListener {

    private static final String TAG = "d";
    private AppCompatTextView titleView;
    private ImageView backButton;

    private RelativeLayout noRefLayout;
    private TextView bottomText;
    /**
     * Child fragment that owns the camera preview and decoding; it stays null until initScanner
     * runs, and setScanEnabled and updateCameraBackground return early while it is null.
     */
    private CaptureFragment scanner;
    private Vibrator vibrator;
    private LinearLayout toolbarLayout;
    /**
     * The String fields from here on, apart from dialog and view references, are set once in
     * initListeners from the fragment arguments and stay null when a key is absent.
     */
    private String pageTitle;
    private String scanType;
    private String paramJson;
    private String aboveTips1;
    private String aboveTips2;
    private String belowTips;
    /**
     * Holds the dialog that is showing so its own click callback can dismiss it; each failed check
     * or read error replaces it.
     */
    private AlertDialog alertDialog;
    private ViewfinderView viewfinderView;
    /**
     * Only the exact value "Y" adds the torch button, and the same holds for hasPhotoAlbum and the
     * album button.
     */
    private String hasFlashLight;
    private String hasPhotoAlbum;
    private LoadingDialog loadingDialog;
    private String actionUrl;
    private String actionText;
    /**
     * When non-empty, a scanned text must match this whole pattern, because matches() is used
     * rather than find().
     */
    private String checkRegex;
    private String checkErrorMsg;

    /**
     * Turns decoding on or off. When enable and delay are both true it also posts
     * R.id.restart_preview to the scanner's handler, so the preview restarts 500 ms later; with no
     * handler, only the flag changes.
     */
    private void setScanEnabled(boolean enable, boolean delay) {
        if (scanner == null) {
            return;
        }
        if (enable) {
            scanner.setScanEnabled(true);
            if (delay && scanner.getHandler() != null) {
                Message restartMsg =
                        Message.obtain();
                restartMsg.what = R.id.restart_preview;
                scanner.getHandler().sendMessageDelayed(restartMsg, 500);
            }
        } else {
            scanner.setScanEnabled(false);
        }
    }

    private void handleScanResult(String text) {
        // Decoding is stopped first so no further result arrives while this one is checked or its
        // error dialog is open.
        setScanEnabled(false, false);
        // Vibrator pattern: wait 50 ms, then vibrate for 100 ms; a repeat index of -1 plays it
        // once.
        long[] pattern = {50, 100};
        vibrator.vibrate(pattern, -1);
        // A null or empty regex accepts any text.
        if (TextUtils.isEmpty(checkRegex)) {
            showLoading();
            EventBus.getInstance()
                    .post(new EventMessage("key_qr_check_success_js", text));
        } else {
            // The pattern is compiled on every scan, so an invalid regex in the param JSON throws
            // PatternSyntaxException here.
            Pattern regexPattern = Pattern.compile(checkRegex);
            boolean isMatches = regexPattern.matcher(text).matches();
            // On a mismatch, checkErrorMsg is shown; confirming dismisses it and re-enables
            // scanning with the delayed preview restart, and the early return skips the post.
            if (!isMatches) {
                alertDialog =
                        DialogUtils.showMessageDialog(
                                getContext(),
                                checkErrorMsg,
                                LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                                new DialogUtils.ClickCallback() {
                                    @Override
                                    public void invoke() {
                                        alertDialog.dismiss();
                                        setScanEnabled(true, true);
                                    }
                                });
                alertDialog.show();
                return;
            }
            // showLoading also disables scanning, so scanning stays paused until hideLoading is
            // called.
            showLoading();
            EventBus.getInstance()
                    .post(new EventMessage("key_qr_check_success_js", text));
        }
    }

    /**
     * Registers this fragment as the scanner's ScanCallback so decode results arrive in
     * onAnalyzeSuccess and onReadError, then adds the scanner into R.id.flScan.
     * FragmentTransaction.commit only schedules the add, so setTopViews runs before the child is
     * attached.
     */
    private void initScanner() {
        scanner = new CaptureFragment();
        scanner.setScanCallback(this);
        vibrator = (Vibrator) getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.flScan, scanner);
        fragmentTransaction.commit();
        scanner.setTopViews(null, toolbarLayout);
    }

    /**
     * With storage permission granted, launches ACTION_PICK for images under request code 6.
     * Otherwise it asks for the permission under 4102, and onGranted calls back into this method.
     * AppConstants.isEnabledFlag is cleared before picking and set true again in onActivityResult
     * case 6.
     */
    private void openAlbum() {
        if (PermissionUtils.isGranted(
                getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
            AppConstants.isEnabledFlag = false;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 6);
        } else {
            // Code 4102 must match the branches in onGranted and onActivityResult.
            PermissionHelper.requestPermission(
                    this,
                    Permissions.READ_EXTERNAL_STORAGE,
                    4102,
                    this);
        }
    }

    /**
     * Makes the preview surface transparent when camera permission is granted and black otherwise.
     */
    private void updateCameraBackground() {
        if (scanner == null || scanner.getSurfaceView() == null) {
            return;
        }
        if (PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
            scanner.getSurfaceView()
                    .setBackgroundColor(
                            ContextCompat.getColor(getContext(), R.color.transparent));
        } else {
            scanner.getSurfaceView()
                    .setBackgroundColor(
                            ContextCompat.getColor(getContext(), R.color.black));
        }
    }

    /**
     * Only the camera request is handled here; a denied storage request leaves the album closed.
     */
    @Override
    public void onDenied(int requestCode, List<String> deniedList) {
        super.onDenied(requestCode, deniedList);
        if (requestCode == 4099) {
            updateCameraBackground();
        }
    }

    /**
     * The bitmap is ignored; only the text is logged and checked.
     */
    @Override
    public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
        Logger.error(TAG, "onAnalyzeSuccess:--" + result);
        handleScanResult(result);
    }

    /**
     * Only looks up views and creates the loading dialog; initListeners and initData dereference
     * these fields.
     */
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        toolbarLayout = view.findViewById(R.id.layoutToolbar);
        titleView = view.findViewById(R.id.tvTitle);
        backButton = view.findViewById(R.id.ivBack);
        noRefLayout = view.findViewById(R.id.rlRefNoPage);
        bottomText = view.findViewById(R.id.tvBottom);
        loadingDialog = new LoadingDialog(getContext());
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_atmqrcode;
    }

    @Override
    public void onGranted(int requestCode, List<String> grantedList) {
        super.onGranted(requestCode, grantedList);
        // The background is recomputed once the camera request is answered.
        if (requestCode == 4099) {
            updateCameraBackground();
        } else if (requestCode == 4102) {
            if (PermissionUtils.isGranted(
                    getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                openAlbum();
            }
        }
    }

    @Override
    public void initListeners() {
        // A hidden fragment gets no scanner here, and no camera request is made.
        if (!isHidden()) {
            initScanner();
            if (!PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                PermissionHelper.requestPermission(this, Permissions.CAMERA, 4099, this,
                        null);
            }
        }
        if (getArguments() != null) {
            scanType = getArguments().getString("scanType");
            paramJson = getArguments().getString("param");
            // Each key is read by parsing paramJson again; a missing key gives null, and malformed
            // JSON throws from parseObject.
            if (paramJson != null) {
                pageTitle = JSON.parseObject(paramJson).getString("title");
                aboveTips1 = JSON.parseObject(paramJson).getString("aboveTips1");
                aboveTips2 = JSON.parseObject(paramJson).getString("aboveTips2");
                belowTips = JSON.parseObject(paramJson).getString("belowTips");
                hasFlashLight = JSON.parseObject(paramJson).getString("hasFlashLight");
                hasPhotoAlbum = JSON.parseObject(paramJson).getString("hasPhotoAlbum");
                actionText = JSON.parseObject(paramJson).getString("actionText");
                actionUrl = JSON.parseObject(paramJson).getString("actionUrl");
                checkRegex = JSON.parseObject(paramJson).getString("checkRegex");
                checkErrorMsg = JSON.parseObject(paramJson).getString("checkErrorMsg");
            }
        }
        // The bottom action row appears only when both actionText and actionUrl are non-empty.
        // Tapping it shows loading, which pauses scanning, and posts "key_call_qr_action_js" with
        // the URL.
        if (!TextUtils.isEmpty(actionText) && !TextUtils.isEmpty(actionUrl)) {
            noRefLayout.setVisibility(View.VISIBLE);
            bottomText.setText(actionText);
            noRefLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLoading();
                            EventBus.getInstance()
                                    .post(new EventMessage("key_call_qr_action_js", actionUrl));
                        }
                    });
        } else {
            noRefLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(pageTitle)) {
            titleView.setText(pageTitle);
        }
        // The page name is scanType plus a suffix, e.g. scanType "ATM" reports
        // "ATMScanQRCodePage".
        if (scanType != null) {
            AppUtils.getInstance().reportPage("MBA", "SCANQRCODE", scanType + "ScanQRCodePage");
        }
    }

    @Override
    public void initData() {
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * hideLoading dismisses a dialog that is still open before the view goes away; it also
     * re-enables scanning on the scanner if one exists.
     */
    @Override
    public void onDestroy() {
        hideLoading();
        getMainActivity().setScanMode(false);
        super.onDestroy();
    }

    /**
     * Labels are applied again on each resume. belowTips is always set, as an empty string when
     * absent, while the two above-tips are set only when non-empty, leaving whatever the
     * viewfinder already had.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewfinderView = scanner.getViewfinderView();
        if (viewfinderView != null) {
            viewfinderView.setLabelText(!TextUtils.isEmpty(belowTips) ? belowTips : "");
            if (!TextUtils.isEmpty(aboveTips2)) {
                viewfinderView.setLabelTitle(aboveTips2);
            }
            if (!TextUtils.isEmpty(aboveTips1)) {
                viewfinderView.setLabelTopTitle(aboveTips1);
            }
            if (!TextUtils.isEmpty(hasFlashLight) && "Y".equals(hasFlashLight)) {
                viewfinderView.setTorchId(R.mipmap.fps_torch);
                viewfinderView.setOnTorchClickListener(this);
            }
            if (!TextUtils.isEmpty(hasPhotoAlbum) && "Y".equals(hasPhotoAlbum)) {
                viewfinderView.setAlbumId(R.mipmap.fps_album);
                viewfinderView.setOnAlbumClickListener(this);
            }
        }
        // Checked on every resume, so a permission changed while the screen was paused is picked
        // up.
        updateCameraBackground();
    }

    @Override
    public boolean isFullScreen() {
        goBack();
        return true;
    }

    @Override
    public void onAlbumClick() {
        openAlbum();
    }

    @Override
    public void onTorchClick() {
        QRCodeEncoder.toggleTorch(getContext());
    }

    @Override
    public void onCameraPermissionDenied() {
        QRCodeEncoder.showPermissionDeniedDialog(getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // The flag is restored whatever the result. Decoding runs only for RESULT_OK with a
            // Uri, and the Uri is turned into a file path before QRCodeEncoder.decodeFile reports
            // back to this fragment.
            case 6: // Image picked from the gallery
                AppConstants.isEnabledFlag = true;
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                    String picturePath =
                            FileUtil.getPathFromUri(getContext(), intent.getData());
                    QRCodeEncoder.decodeFile(picturePath, this);
                }
                break;
            case 4099: // Camera permission request
                if (PermissionUtils.isGranted(
                        getContext(), Permissions.CAMERA.getPermission())) {
                    PermissionUtils.shouldShowRationale(
                            getMainActivity(),
                            Permissions.CAMERA.getPermission());
                }
                break;
            case 4102: // Gallery permission request
                if (PermissionUtils.isGranted(
                        getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                    openAlbum();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same dialog flow as a regex mismatch, but with the localized read-error text; confirming
     * resumes scanning after the 500 ms delayed restart.
     */
    @Override
    public void onReadError() {
        setScanEnabled(false, false);
        alertDialog =
                DialogUtils.showMessageDialog(
                        getContext(),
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

    /**
     * Shows the dialog when it exists, and always pauses scanning.
     */
    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        setScanEnabled(false, false);
    }

    /**
     * Dismisses only a dialog that is showing, then resumes scanning at once, with no delayed
     * preview restart.
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        setScanEnabled(true, false);
    }

    public void goBack() {
        getMainActivity().goBackFragment(true);
    }
}
