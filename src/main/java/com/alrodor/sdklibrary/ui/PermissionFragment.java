/*
 * Runs runtime permission requests for its activity as a headless retained fragment and reports
 * each outcome to the PermissionCallback stored by request(). request() either shows a settings
 * dialog for the camera, when a saved preference marks it as refused for good, or asks the system
 * under request code 4097, answered in onRequestPermissionsResult. A return from the app settings
 * screen arrives in onActivityResult under code 4098, which checks the camera again. Denials after
 * which the system will no longer show a rationale are saved through PrefsHelper, so the next
 * camera request goes straight to settings.
 */
package com.alrodor.sdklibrary.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.alrodor.sdklibrary.eum.Permissions;
import com.alrodor.sdklibrary.util.PrefsHelper;

import java.util.ArrayList;

public class PermissionFragment extends Fragment {

    private PermissionCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment, and the callback it holds, across
        // configuration changes.
        setRetainInstance(true);
    }

    /**
     * Drops permissions that are granted or revoked by policy; for example {CAMERA granted,
     * STORAGE not} gives [STORAGE], and an empty array gives an empty list.
     */
    public ArrayList<String> getUngrantedPermissions(String[] requests) {
        ArrayList<String> result = new ArrayList<>();
        for (String permission : requests) {
            if (isGranted(permission) || isRevokedByPolicy(permission)) {
                continue;
            }
            result.add(permission);
        }
        return result;
    }

    /**
     * Only Activity and Fragment targets start anything; any other object is ignored and no result
     * ever comes back.
     */
    public static void launchIntent(Object object, Intent intent, int requestCode) {
        if (object instanceof Activity) {
            ((Activity) object).startActivityForResult(intent, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Confirm opens the system details page for this app; the result returns to the given target
     * under requestCode, and onActivityResult here acts on 4098 only.
     */
    public void showSettingsDialog(final Object context, String message, final int requestCode) {
        AlertDialog dialog = CommonDialog.createDialog(getActivity(), message
                , new CommonDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme with this app's package name makes the settings
                        // screen show this app's details.
                        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        launchIntent(context, i, requestCode);
                    }
                });
        dialog.show();
    }

    /**
     * 请求权限
     *
     * @param requests 权限数组
     * @param callback 回调
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void request(@NonNull String[] requests, PermissionCallback callback) {
        // Stored before either branch, so both the settings path and the system prompt report to
        // this callback.
        this.callback = callback;
        for (String permission : requests) {
            // PrefsHelper returns false for unset Boolean keys, so only a camera permission saved
            // earlier as refused takes this path; the other permissions in the array are then not
            // requested. PrefsHelper must already be initialized.
            if (PrefsHelper.get(permission, Boolean.class) && permission.equals(Permissions.CAMERA.getPermission())) {
                showSettingsDialog(this, "请开启您的相机权限，否则该功能将无法使用。", 4098);
                return;
            }
        }
        // 4097 is the code onRequestPermissionsResult matches.
        requestPermissions(requests, 4097);
    }

    /**
     * 判断权限是否被授予
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isGranted(String permission) {
        return PackageManager.PERMISSION_GRANTED == getActivity().checkSelfPermission(permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isRevokedByPolicy(String permission) {
        return getActivity().getPackageManager().isPermissionRevokedByPolicy(permission, getActivity().getPackageName());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4097:
                // An interrupted request comes back with empty arrays: nothing was granted or
                // denied, so neither is reported and the request can be started again.
                if (permissions.length == 0) {
                    break;
                }
                // The live permission state is checked again rather than reading grantResults.
                if (getUngrantedPermissions(permissions).isEmpty()) {
                    //所有权限都已被通过
                    callback.onGranted();
                } else {
                    for (String permission : getUngrantedPermissions(permissions)) {
                        // After a "don't ask again" denial the system shows no rationale, so true
                        // is saved; request() reads that flag back only for the camera.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            PrefsHelper.put(permission, true);
                        }
                    }
                    //请求权限有被拒绝
                    callback.onDenied();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4098:
                // Only the camera is checked; if it is still missing, the dialog is shown again,
                // and cancelling it reports nothing to the callback.
                if (isGranted(Permissions.CAMERA.getPermission())) {
                    callback.onGranted();
                } else {
                    showSettingsDialog(this, "请开启您的相机权限，否则该功能将无法使用。", 4098);
                }
                break;
            default:
                break;
        }
    }
}
