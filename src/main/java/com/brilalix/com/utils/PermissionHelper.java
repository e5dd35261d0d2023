/*
 * Requests Android runtime permissions behind an explanatory dialog and keeps two flags per
 * permission in SharedPreferences. The key "<name>.key" marks that the introduction dialog has
 * been shown once, after which requests go straight to the system prompt. The bare permission name
 * marks a permission denied with no rationale left to show: recordPermissionState sets it after a
 * result, and requestPermissionWithDialog reads it first, showing the settings dialog instead. The
 * requestPermission overloads look up the title, intro and description for the request code in
 * PermissionConfig, and all of them end in the eight-argument requestPermissionWithDialog.
 */
package com.brilalix.com.utils;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.PermissionConfig;
import com.brilalix.com.enums.Permissions;

public class PermissionHelper {

    /**
     * Requests the permission, using the title, introduction and description text
     * configured in {@link PermissionConfig} for the request code.
     */
    public static void requestPermission(Object object, Permissions permission, int code, PermissionUtils.PermissionCallback callback) {
        // The description text is used only by the settings dialog, shown for permissions already
        // recorded as denied.
        int permissionDescription = PermissionConfig.getPermissionDescriptionRes(code);
        PermissionHelper.requestPermissionWithDialog(object,
                PermissionConfig.getPermissionTitle(PermissionUtils.toActivity(object), code),
                PermissionConfig.getPermissionIntro(PermissionUtils.toActivity(object), code),
                permission, code, permissionDescription, callback, null);
    }

    /**
     * Same as {@link #requestPermission(Object, Permissions, int, PermissionUtils.PermissionCallback)},
     * with a callback for the settings dialog.
     */
    public static void requestPermission(Object object, Permissions permission, int code, PermissionUtils.PermissionCallback callback, DialogUtils.ClickCallback settingCallback) {
        int permissionDescription = PermissionConfig.getPermissionDescriptionRes(code);
        PermissionHelper.requestPermissionWithDialog(object,
                PermissionConfig.getPermissionTitle(PermissionUtils.toActivity(object), code),
                PermissionConfig.getPermissionIntro(PermissionUtils.toActivity(object), code),
                permission, code, permissionDescription, callback, settingCallback);
    }

    /**
     * Requests the permission with the given dialog title and message; the description text
     * comes from {@link PermissionConfig}.
     */
    public static void requestPermissionWithDialog(final Object object, String title, String message, Permissions permission, int code, PermissionUtils.PermissionCallback callback, DialogUtils.ClickCallback settingCallback) {
        int permissionDescription = PermissionConfig.getPermissionDescriptionRes(code);
        requestPermissionWithDialog(object, title, message, permission, code, permissionDescription, callback, settingCallback);
    }

    /**
     * see the overloaded method
     */
    public static void requestPermissionWithDialog(final Object object, String title, String message, Permissions permission, int code, PermissionUtils.PermissionCallback callback) {
        int permissionDescription = PermissionConfig.getPermissionDescriptionRes(code);
        requestPermissionWithDialog(object, title, message, permission, code, permissionDescription, callback, null);
    }

    /**
     * Shows the settings dialog if the permission was recorded as denied; otherwise shows the
     * introduction dialog the first time and requests the permission.
     * The dialog is handed to {@link BaseActivity} when the activity is one.
     */
    public static void requestPermissionWithDialog(final Object object, String title, String message, Permissions permission, int code, int permissionDescription, PermissionUtils.PermissionCallback callback, DialogUtils.ClickCallback settingCallback) {
        String p = permission.getPermission();
        // This check comes first: once recordPermissionState has stored true for this exact
        // permission name, no system prompt is shown, only the settings dialog, until a later
        // grant clears the flag.
        boolean isAskedBefor = isPermissionRecorded(permission);
        if (isAskedBefor) {
            PermissionUtils.showSettingsDialog(object, permissionDescription, code, R.string.setting, R.string.common_cancel, settingCallback);
            return;
        }
        // Kept before p is remapped, so the actual permission is requested even when p becomes a
        // group name.
        final String permissionName = p;

        boolean permissionRequestedBefore = false;
        Activity activity = PermissionUtils.toActivity(object);
        if (!TextUtils.isEmpty(p)) {
            // Read and write storage share one group key, and so do fine and coarse location, so
            // the intro dialog shows once per group; after READ_EXTERNAL_STORAGE has been asked
            // for, a WRITE_EXTERNAL_STORAGE request goes straight to the system prompt.
            if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || p.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                p = Manifest.permission_group.STORAGE;
            if (p.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    || p.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                p = Manifest.permission_group.LOCATION;
            permissionRequestedBefore = (boolean) SharedPreferencesUtil.getPreference(
                    p + ".key", Boolean.class);
        }

        // When the intro has already been shown, the else branch requests the permission directly,
        // with no dialog.
        if (!permissionRequestedBefore) {
            // The flag is saved before the dialog appears, so the intro shows only once even if
            // the user dismisses it without tapping.
            SharedPreferencesUtil.putPreference(p + ".key", true);
            final AlertDialog dialog = AppUtils.getInstance().showPermissionDialog(activity, title,
                    message, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // In this branch the system request is made only from the dialog's
                            // button; the callback then receives the result.
                            PermissionUtils.requestPermissions(object,
                                    new String[]{permissionName}, code, callback);
                        }
                    });

            // The dialog is handed to the activity when it is a BaseActivity, and to AppUtils and
            // the asking page, whose onGranted/onDenied close it once the answer comes back.
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.addDialog(dialog);
            }
            AppUtils.getInstance().setDialog(dialog);
            if (object instanceof BaseFragment) ((BaseFragment) object).setDialog(dialog);
        } else
            PermissionUtils.requestPermissions(object, new String[]{permissionName}, code, callback);

    }


    /**
     * Runs the same intro-once flow for a raw permission string, but skips the denied-permission
     * check, so it never shows the settings dialog.
     */
    public static void requestPermissionByName(final Object obj, String title, String message, String permission, int code, PermissionUtils.PermissionCallback callback) {

        boolean permissionRequestedBefore = false;
        String p = permission;
        Activity activity = PermissionUtils.toActivity(obj);
        if (!TextUtils.isEmpty(p)) {
            if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || p.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                p = Manifest.permission_group.STORAGE;
            if (p.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    || p.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                p = Manifest.permission_group.LOCATION;
            permissionRequestedBefore = (boolean) SharedPreferencesUtil.getPreference(
                    p + ".key", Boolean.class);
        }

        if (!permissionRequestedBefore) {
            SharedPreferencesUtil.putPreference(p + ".key", true);
            final AlertDialog dialog = AppUtils.getInstance().showPermissionDialog(activity, title,
                    message, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The original string is requested here, not the group key p.
                            PermissionUtils.requestPermissions(obj,
                                    new String[]{permission}, code, callback);
                        }
                    });

            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.addDialog(dialog);
            }
            AppUtils.getInstance().setDialog(dialog);
            if (obj instanceof BaseFragment) ((BaseFragment) obj).setDialog(dialog);
        } else
            PermissionUtils.requestPermissions(obj, new String[]{permission}, code, callback);

    }


    /**
     * 是否已记录为需前往App设置界面赋权
     */
    public static boolean isPermissionRecorded(Permissions permissions) {
        // Reads the flag keyed by the bare permission name, the same key recordPermissionState
        // writes.
        String permission = permissions.getPermission();
        return (boolean) SharedPreferencesUtil.getPreference(
                permission, Boolean.class);
    }


    /**
     * Updates the settings flag from the current state: a grant clears it, and a denial for which
     * the system no longer shows a rationale sets it. A denial that still allows a rationale
     * leaves the flag as it was.
     */
    public static void recordPermissionState(Activity activity, String permission) {

        // 已赋权：取消记录
        if (PermissionUtils.isGranted(activity, permission)) {
            SharedPreferencesUtil.putPreference(permission
                    , false);
            return;
        }

        // 未赋权且不再显示说明：记录状态，下次提示去设置界面赋权
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            SharedPreferencesUtil.putPreference(permission
                    , true);
        }
    }


}
