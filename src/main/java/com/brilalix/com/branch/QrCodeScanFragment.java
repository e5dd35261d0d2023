/*
 * Runs a QR scan screen by embedding a CaptureFragment as a child and reporting its results over
 * the event bus. Camera permission is requested with code 4099, and the preview surface is painted
 * transparent when it is granted and black when it is not. A decoded code is packed with the token
 * from the arguments into a JSON string and posted while the loading dialog shows. Showing loading
 * pauses scanning and hiding it resumes scanning, so each path that posts an event keeps the
 * scanner idle until loading is hidden again.
 */
package com.brilalix.com.branch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.zxing.capture.CaptureFragment;
import com.brilalix.com.utils.zxing.encode.QRCodeEncoder;
import com.brilalix.com.utils.zxing.view.ViewfinderView;
import com.brilalix.com.widget.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QrCodeScanFragment extends BaseFragment implements View.OnClickListener, QRCodeEncoder.ScanCallback, ViewfinderView.TorchClickListener {

    private RelativeLayout refNoPageLayout;
    private ImageView backButton;
    /**
     * Optional "token" argument copied into each scan result; stays null when no arguments were
     * given.
     */
    private String token;
    private CaptureFragment captureFragment;
    /**
     * Kept in a field so the dialog's own callback can dismiss it.
     */
    private AlertDialog errorDialog;
    private LinearLayout toolbarLayout;
    private ViewfinderView viewfinderView;
    private LoadingDialog loadingDialog;

    /**
     * Shows the dialog if it has been created, and pauses scanning without scheduling a restart.
     */
    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        setPreviewEnabled(false, false);
    }

    /**
     * Dismisses the dialog only if it is showing, then re-enables scanning without a restart
     * message; onDestroy and onHiddenChanged also call this.
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        setPreviewEnabled(true, false);
    }

    /**
     * Turns scanning on or off in the child capture fragment, and does nothing before it exists.
     * When enabling with restartIfDisabled and an available capture handler, it also sends
     * restart_preview to that handler after 500 ms; the second flag has no effect when disabling.
     */
    private void setPreviewEnabled(boolean enabled, boolean restartIfDisabled) {
        if (captureFragment == null) {
            return;
        }
        if (enabled) {
            captureFragment.setScanEnabled(true);
            if (restartIfDisabled && captureFragment.getHandler() != null) {
                Message message = Message.obtain();
                message.what = R.id.restart_preview;
                captureFragment.getHandler().sendMessageDelayed(message, 500L);
            }
        } else {
            captureFragment.setScanEnabled(false);
        }
    }

    /**
     * Picks the surface background from the current camera permission: transparent when granted so
     * the preview shows through, black otherwise. Skipped until the capture fragment and its
     * surface view exist.
     */
    private void updatePreviewBackground() {
        if (captureFragment == null || captureFragment.getSurfaceView() == null) {
            return;
        }
        if (PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
            captureFragment.getSurfaceView().setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.transparent)
            );
        } else {
            captureFragment.getSurfaceView().setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.black)
            );
        }
    }
    @Override
    public boolean isFullScreen() {
        getMainActivity().goBackFragment(true);
        return true;
    }
    @Override
    public void onAnalyzeSuccess(Bitmap bitmap, String result) {
        showLoading();
        Map<String, String> bean = new HashMap<>();
        bean.put("scanResult", result);
        bean.put("state", "00");
        bean.put("token", token);
        bean.put("errorMessage", "");
        bean.put("type", "EQR");
        String dataBean = JSONObject.toJSON(bean).toString();
        EventBus.getInstance().post(new EventMessage(
                "key_call_handle_scan_refNo_result", dataBean));
        AppEvent.getInstance().setType("show last fragment and finish");
    }

    @Override
    public void onReadError() {
        setPreviewEnabled(false, false);
        errorDialog = DialogUtils.showMessageDialog(
                getContext(),
                LanguageUtil.getLocalizedString(getContext(), R.string.qrcode_order_read_error),
                LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        errorDialog.dismiss();
                        setPreviewEnabled(true, true);
                    }
                });
        errorDialog.show();
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        backButton = view.findViewById(R.id.ivBack);
        toolbarLayout = view.findViewById(R.id.layoutToolbar);
        refNoPageLayout = view.findViewById(R.id.rlRefNoPage);
        // Called after toolbarLayout is found, because setupScanner passes it to setTopViews.
        setupScanner();
        loadingDialog = new LoadingDialog(getContext());
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            token = bundle.getString("token");
        }
    }

    private void setupScanner() {
        captureFragment = new CaptureFragment();
        captureFragment.setScanCallback(this);
        // Commit is asynchronous, so the child's views may not exist yet; the null checks in
        // onResume and updatePreviewBackground cover the time before it is attached.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.flScan, captureFragment);
        transaction.commit();
        captureFragment.setTopViews(null, toolbarLayout);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_qrcode_order;
    }

    @Override
    public void onDenied(int requestCode, List<String> deniedPermissions) {
        super.onDenied(requestCode, deniedPermissions);
        // 4099 is the code used for the camera request in initListeners; either outcome repaints
        // the preview background.
        if (requestCode == 4099) {
            updatePreviewBackground();
        }
    }

    @Override
    public void onGranted(int requestCode, List<String> grantedPermissions) {
        super.onGranted(requestCode, grantedPermissions);
        if (requestCode == 4099) {
            updatePreviewBackground();
        }
    }

    @Override
    public void initListeners() {
        // Requests the camera only when it is not yet granted, passing this fragment to receive
        // the result through onGranted or onDenied.
        if (!PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
            PermissionHelper.requestPermission(this, Permissions.CAMERA, 4099, this, null);
        }
        AppUtils.getInstance().reportPage(
                "MBA",
                "SCANQRCODE",
                "EQRScanQRCodePage");
    }

    @Override
    public void initData() {
        refNoPageLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onScannerInit() {
        QRCodeEncoder.init(getContext());
    }

    @Override
    public void onTorchClick() {
        QRCodeEncoder.toggleTorch(getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4099 && PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
            PermissionUtils.shouldShowRationale(getMainActivity(), Permissions.CAMERA.getPermission());
        }
    }

    @Override
    public void onClick(View view) {
        // Both targets follow the same steps: show loading, which pauses scanning, post a script
        // call naming the page to open, and set the AppEvent type. They differ only in the page
        // name passed to callMbaPage.
        switch (view.getId()) {
            case R.id.ivBack:
                showLoading();
                EventBus.getInstance().post(new EventMessage(
                        "key_call_load_mba_js_in_mba",
                        "callMbaPage('toBookingDetail')"));
                AppEvent.getInstance().setType("show last fragment and finish");
                break;
            case R.id.rlRefNoPage:
                showLoading();
                EventBus.getInstance().post(new EventMessage(
                        "key_call_load_mba_js_in_mba",
                        "callMbaPage('toBranchRefNoPage')"));
                AppEvent.getInstance().setType("show last fragment and finish");
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open loading dialog and sets scanning back on when the fragment is
        // destroyed.
        hideLoading();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment dismisses loading as well, so no dialog remains after it is hidden.
        if (hidden) {
            hideLoading();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The viewfinder is read again on each resume because the child may not have created it
        // yet; label, torch icon and torch listener are set only when it exists.
        viewfinderView = captureFragment.getViewfinderView();
        if (viewfinderView != null) {
            viewfinderView.setLabelTitle(
                    getResources().getString(R.string.qrcode_order_qrtitle)
            );
            viewfinderView.setLabelText("");
            viewfinderView.setTorchId(R.mipmap.fps_torch);
            viewfinderView.setOnTorchClickListener(this);
        }
        // Runs on every resume, so a permission change made while the fragment was paused is
        // reflected.
        updatePreviewBackground();
    }
}
