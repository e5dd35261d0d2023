/*
 * A retained fragment with no view that asks for runtime permissions and reports to one stored
 * PermissionCallback. requestPermissionsWithCallback stores the callback, then shows the system
 * prompt or, for a camera permission flagged earlier in PreferenceUtils, a dialog leading to the
 * app's settings page. Both result paths recheck the live grant state, and permissions the system
 * will no longer prompt for get flagged for the next request.
 */
package com.dalsabex.libproject.livelib.permission;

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

import com.dalsabex.libproject.R;
import com.dalsabex.libproject.livelib.enums.Permissions;
import com.dalsabex.libproject.livelib.util.PreferenceUtils;

import java.util.ArrayList;

/**
 * Class:        PermissionFragment
 * Description:  Fragment to request runtime permissions
 * @see PermissionRequester
 */
public class PermissionFragment extends Fragment {

    /**
     * 4097 returns through onRequestPermissionsResult, and 4098, from the settings page, returns
     * through onActivityResult.
     */
    public static final int REQUEST_PERMISSIONS = 4097;
    public static final int REQUEST_CAMERA_SETTINGS = 4098;

    /**
     * Only the latest callback is kept, so a new request made before the previous result arrives
     * replaces it.
     */
    private PermissionCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its callback across configuration changes such as rotation.
        setRetainInstance(true);
    }

    /**
     * Start activity for result compat for Fragment and Activity
     * @param target
     * @param intent
     * @param requestCode
     */
    public static void startActivityForResultCompat(Object target, Intent intent, int requestCode) {
        if (target instanceof Activity) {
            ((Activity) target).startActivityForResult(intent, requestCode);
        } else if (target instanceof Fragment) {
            ((Fragment) target).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Keeps permissions that are neither granted nor revoked by device policy. For example, a
     * denied CAMERA plus an already granted permission yields [CAMERA], and an empty input yields
     * an empty list.
     */
    public ArrayList<String> getUngrantedPermissions(String[] requestedPermissions) {
        ArrayList<String> ungrantedPermissions = new ArrayList<String>();
        for (String permission : requestedPermissions) {
            if (!isPermissionGranted(permission) && !isPermissionRevoked(permission)) {
                ungrantedPermissions.add(permission);
            }
        }
        return ungrantedPermissions;
    }

    /**
     * Confirm opens this app's system details page and routes its result to target with
     * requestCode. Cancel only closes the dialog, so the callback gets neither onGranted nor
     * onDenied.
     */
    public void showSettingsDialog(final Object target, String message, final int requestCode) {
        DialogFactory.createMessageDialog(getActivity(), message, new DialogFactory.DialogCallback() {
            @Override
            public void onConfirmed() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivityForResultCompat(target, intent, requestCode);
            }
        }).show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // This uses the current grant state instead of grantResults. When any permission
                // is still ungranted, onDenied runs.
                if (getUngrantedPermissions(permissions).isEmpty()) {
                    callback.onGranted();
                } else {
                    // Each still ungranted permission whose rationale check returns false after a
                    // denial is stored as a true flag keyed by its name. Only the camera flag
                    // changes the flow later.
                    for (String permission : getUngrantedPermissions(permissions)) {
                        // 用户选择了不再询问，记录下来
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            PreferenceUtils.put(permission, true);
                        }
                    }
                    callback.onDenied();
                }
                break;
        }
    }

    /**
     * Result of the system permission settings page
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from settings, the camera grant is rechecked. While it is still missing, the same
        // dialog reopens with the same code, until the grant appears or the user cancels.
        if (requestCode == REQUEST_CAMERA_SETTINGS) {
            if (!isPermissionGranted(Permissions.CAMERA.getPermission())) {
                showSettingsDialog(this, getString(R.string.request_camera),
                        REQUEST_CAMERA_SETTINGS);
            } else {
                callback.onGranted();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionsWithCallback(@NonNull String[] permissions, PermissionCallback callback) {
        this.callback = callback;
        for (String permission : permissions) {
            boolean permissionHasDenied = PreferenceUtils.get(permission, Boolean.class);
            // Only a flagged camera permission takes the settings route, and the return skips the
            // system prompt for the whole array. For example, [CAMERA, RECORD_AUDIO] with camera
            // flagged shows the dialog and requests neither.
            if (permissionHasDenied && permission.equals(Permissions.CAMERA.getPermission())) {
                showSettingsDialog(this, getString(R.string.request_camera),
                        REQUEST_CAMERA_SETTINGS);
                return;
            }
        }
        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isPermissionGranted(String permission) {
        return getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isPermissionRevoked(String permission) {
        return getActivity().getPackageManager().isPermissionRevokedByPolicy(permission, getActivity().getPackageName());
    }
}
