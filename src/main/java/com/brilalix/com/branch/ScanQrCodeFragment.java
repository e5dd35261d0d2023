/*
 * Drives a QR scan from two sources. initListeners checks the camera permission under request code
 * 4099 and adds a CaptureFragment into flScan, or closes the page if it is refused. The album
 * button opens an image chooser whose result, request code 4, is copied to a file and decoded by
 * QRCodeEncoder with this fragment as the ScanCallback. Both paths report back through the
 * ScanCallback methods: a success vibrates, posts the text and closes, while an unreadable image
 * shows a prompt dialog. The torch is switched off on pause, stop and destroy.
 */
package com.brilalix.com.branch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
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

import java.util.List;

/**
 * Scans through a child CaptureFragment or decodes an image picked from the album. A result is
 * posted on EventBus under "key_call_handle_result_in_scanqrcode" and the page then closes.
 */
public class ScanQrCodeFragment extends BaseFragment implements View.OnClickListener, QRCodeEncoder.ScanCallback {
    private static final String TAG = ScanQrCodeFragment.class.getSimpleName();
    /**
     * 自带的CaptureFragment
     */
    private CaptureFragment captureFragment;

    /**
     * Toolbar
     */
    protected LinearLayout toolbar;

    private Vibrator vibrator;
    private AppCompatImageView flashButton;
    private AppCompatImageView albumButton;
    /**
     * Kept in a field so the dialog's own button callback can dismiss it.
     */
    private androidx.appcompat.app.AlertDialog promptDialog;

    private void bindViews(View container) {
        AppCompatTextView titleView = container.findViewById(R.id.tvTitle);
        flashButton = container.findViewById(R.id.ivFlash);
        albumButton = container.findViewById(R.id.ivAlbum);

        ImageView backIcon = container.findViewById(R.id.ivBack);
        backIcon.setVisibility(View.VISIBLE);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });
    }

    /**
     * The vibrator is fetched lazily because the album path can get here without
     * showCaptureFragment having set it. The pattern {50, 100} waits 50 ms and then vibrates for
     * 100 ms, and a repeat of -1 plays it once. The result is posted before the page closes.
     */
    private void handleScanResult(String result) {
        // Vibrate device to alert user
        long pattern[] = {50, 100};
        if (vibrator == null) {
            vibrator = (Vibrator) getMainActivity().getSystemService("vibrator");
        }
        vibrator.vibrate(pattern, -1);
        EventBus.getInstance().post(new EventMessage("key_call_handle_result_in_scanqrcode", result));
        closePage();
    }

    /**
     * Each call creates and adds a new CaptureFragment, passing the toolbar to it as the top view.
     */
    private void showCaptureFragment() {
        // Prepare to scan and display results in fragment
        captureFragment = new CaptureFragment();
        captureFragment.setScanCallback(this);
        vibrator = (Vibrator) getMainActivity().getSystemService("vibrator");
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.flScan, captureFragment);
        transaction.commit();
        captureFragment.setTopViews(null, toolbar);
    }

    @Override
    public void onDenied(int requestCode, List<String> deniedPermissions) {
        super.onDenied(requestCode, deniedPermissions);
        Logger.debug(ScanQrCodeFragment.class.getSimpleName(), "onPermissionsDenied");
        // Only a refused camera request closes the page; other denials leave it open.
        if (requestCode == 4099) {
            closePage();
        }
    }

    @Override
    public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
        Logger.error(ScanQrCodeFragment.class.getSimpleName(), "onAnalyzeSuccess:--" + result);
        handleScanResult(result);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        toolbar = view.findViewById(R.id.layoutToolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparentWhite));
        bindViews(view);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_qrcode;
    }

    @Override
    public void onGranted(int requestCode, List<String> grantedPermissions) {
        super.onGranted(requestCode, grantedPermissions);
        // Camera is checked first, so a grant list holding both camera and storage opens the
        // scanner, not the file chooser.
        if (grantedPermissions.contains(Permissions.CAMERA.getPermission())) {
            showCaptureFragment();
        } else if (grantedPermissions.contains(Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
            AppUtils.getInstance().openFileChooser(this, "image/*");
        }
        Logger.debug(ScanQrCodeFragment.class.getSimpleName(), "onPermissionsGranted");
    }

    @Override
    public void initListeners() {
        // Skipped while hidden; the page report is sent either way.
        if (!isHidden()) {
            if (!PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                // The extra callback also closes the page, matching what onDenied does for 4099.
                PermissionHelper.requestPermission(this, Permissions.CAMERA, 4099, this, new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        closePage();
                    }
                });
            } else {
                showCaptureFragment();
            }
        }
        AppUtils.getInstance().reportPage("MBA", "SCANQRCODE", "ScanQRCodePage");
    }

    @Override
    public void initData() {
        this.flashButton.setOnClickListener(this);
        this.albumButton.setOnClickListener(this);
    }

    @Override
    public boolean isFullScreen() {
        showGoHomeDialog();
        return true;
    }

    public void closePage() {
        getMainActivity().goBackFragment(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission branches recheck with PermissionUtils instead of trusting resultCode;
        // request code 4 is the image chooser result and is handled only with RESULT_OK and a
        // non-null URI.
        switch (requestCode) {
            case 4099: {
                if (PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                    PermissionUtils.shouldShowRationale(getMainActivity(), Permissions.CAMERA.getPermission());
                    showCaptureFragment();
                }
                break;
            }
            case 4102: {
                if (PermissionUtils.isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                    AppUtils.getInstance().openFileChooser(this, "image/*");
                }
                break;
            }
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        Uri imageUri = data.getData();
                        // The picked image is copied to a file before decoding, and this fragment
                        // is passed as the callback for the outcome.
                        QRCodeEncoder.decodeFile(FileUtil.copyUriToFile(getContext(), imageUri), this);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Flash toggles the torch on each tap; album opens the image chooser.
        switch (v.getId()) {
            case R.id.ivFlash: {
                QRCodeEncoder.toggleTorch(getContext());
                break;
            }
            case R.id.ivAlbum: {
                AppUtils.getInstance().openFileChooser(this, "image/*");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The torch is forced off in every exit callback; destroy also posts "key_reload_abk" with
        // an empty payload for its subscribers.
        QRCodeEncoder.setTorchEnabled(getContext(), false);
        EventBus.getInstance().post(new EventMessage("key_reload_abk", ""));
    }

    @Override
    public void onPause() {
        super.onPause();
        QRCodeEncoder.setTorchEnabled(getContext(), false);
    }

    @Override
    public void onStop() {
        super.onStop();
        QRCodeEncoder.setTorchEnabled(getContext(), false);
    }

    @Override
    public void onReadError() {
        // Shows the localized failure prompt with a single confirm button that only dismisses it,
        // leaving the scanner open.
        promptDialog = DialogUtils.showMessageDialog(getContext(), LanguageUtil.getLocalizedString(getContext(), R.string.scan_qrcode_prompt_fail),
                LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm), new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        promptDialog.dismiss();
                    }
                });
        promptDialog.show();
    }
}
