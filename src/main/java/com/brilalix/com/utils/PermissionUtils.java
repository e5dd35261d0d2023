/*
 * Drives runtime permission requests for three host kinds, an Activity, an androidx Fragment or a
 * platform Fragment, resolving each to its Activity for checks and dialogs while requests and the
 * settings screen go through the host itself. requestPermissions asks only for permissions not yet
 * granted, and calls onGranted at once when none are missing or below API 23. The platform's later
 * result can be passed to onRequestPermissionsResult, which splits it into onDenied or onGranted.
 * recordPermissionRequest stores a per-permission flag in shared preferences, which the
 * Permissions overload of requestPermission reads to show a settings dialog instead of requesting.
 */
package com.brilalix.com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brilalix.com.R;
import com.brilalix.com.enums.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {

    /**
     * onDenied receives only the refused permissions, while onGranted receives the whole requested
     * list.
     */
    public interface PermissionCallback {
        void onDenied(int requestCode, List<String> permissions);
        void onGranted(int requestCode, List<String> permissions);
    }

    /**
     * 根据不同的的对象持有者获取对应的对象
     *
     * @param requestHost
     * @return
     */
    public static Activity toActivity(Object requestHost) {
        // Stays null for any other host type, including null, and a fragment not attached to an
        // activity also yields null from getActivity.
        Activity activity = null;
        if (requestHost instanceof Fragment) {
            activity = ((Fragment) requestHost).getActivity();
        } else if (requestHost instanceof android.app.Fragment) {
            activity = ((android.app.Fragment) requestHost).getActivity();
        } else if (requestHost instanceof Activity) {
            activity = (Activity) requestHost;
        }
        return activity;
    }

    /**
     * 获取被拒绝的权限
     *
     * @param context
     * @param permissions
     * @return
     */
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null; an empty list means every permission was granted.
        if (permissions == null || permissions.length < 1) return null;
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }

    /**
     * 权限授权回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @param callback
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults, PermissionCallback callback) {
        // Without a callback nothing is reported, so the results are not scanned.
        if (callback == null) return;
        List<String> deniedList = new ArrayList<>();
        // Assumes permissions and grantResults line up index by index. An empty grantResults array
        // adds nothing to the denied list, so it ends in onGranted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permissions[i]);
            }
        }
        // One refusal is enough for onDenied, e.g. results [granted, denied] for [A, B] give
        // onDenied with [B] and no onGranted call.
        if (deniedList.size() > 0) {
            callback.onDenied(requestCode, deniedList);
        } else {
            callback.onGranted(requestCode, Arrays.asList(permissions));
        }
    }

    private static void showPermissionToast(Activity activity) {
        Toast.makeText(activity, "Please check Appliaction Permissions", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores false once the permission is granted, and true when it is missing and the system
     * would show no rationale; a missing permission that still has a rationale leaves the stored
     * value unchanged.
     */
    public static void recordPermissionRequest(Activity activity, String permission) {
        if (isGranted(activity, permission)) {
            SharedPreferencesUtil.putPreference(permission, false);
        } else {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (!shouldShow) {
                SharedPreferencesUtil.putPreference(permission, true);
            }
        }
    }

    public static void showSettingsDialog(final Object requestHost, int title, final int requestCode, int message, int settings) {
        // 显示权限设置提示对话框
        final Activity activity = toActivity(requestHost);
        // title, message and settings are string resource ids localized through LanguageUtil; no
        // cancel callback is passed.
        DialogUtils.showTwoButtonDialog(activity, LanguageUtil.getLocalizedString(activity, title),
                LanguageUtil.getLocalizedString(activity, message), LanguageUtil.getLocalizedString(activity, settings),
                new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        // Opens this app's system details screen, keyed by its package name, and
                        // starts it for a result so the host gets requestCode back when that
                        // screen closes.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        startActivityForResultCompat(requestHost, intent, requestCode);
                    }
                }, null).show();
    }

    /**
     * Same dialog as the overload above, with cancelCb passed to DialogUtils as the second
     * callback.
     */
    public static void showSettingsDialog(final Object requestHost, int title, final int requestCode, int message, int settings, DialogUtils.ClickCallback cancelCb) {
        // 显示权限设置提示对话框
        final Activity activity = toActivity(requestHost);
        DialogUtils.showTwoButtonDialog(activity, LanguageUtil.getLocalizedString(activity, title),
                LanguageUtil.getLocalizedString(activity, message), LanguageUtil.getLocalizedString(activity, settings),
                new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        startActivityForResultCompat(requestHost, intent, requestCode);
                    }
                }, cancelCb).show();
    }

    /**
     * Same localized two-button dialog, but both callbacks come from the caller and nothing here
     * opens the settings screen.
     */
    public static void showDialog(final Object requestHost, int title, int message, int settings, DialogUtils.ClickCallback okCb, DialogUtils.ClickCallback cancelCb) {
        // 显示权限设置提示对话框
        final Activity activity = toActivity(requestHost);
        DialogUtils.showTwoButtonDialog(activity, LanguageUtil.getLocalizedString(activity, title),
                LanguageUtil.getLocalizedString(activity, message), LanguageUtil.getLocalizedString(activity, settings),
                okCb, cancelCb).show();
    }

    /**
     * Unlike the other dialogs, settings and cancel are literal button labels, and only the
     * message is a resource id.
     */
    public static void showRationaleDialog(final Object requestHost, int message, String settings, String cancel, final String[] permissions
            , final int requestCode) {
        new AlertDialog.Builder(toActivity(requestHost))
                .setMessage(LanguageUtil.getLocalizedString(toActivity(requestHost), message))
                .setPositiveButton(settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the host for all the given permissions without filtering out
                        // granted ones; the negative button has no listener and only closes the
                        // dialog.
                        doRequestPermissions(requestHost, permissions, requestCode);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(cancel, null)
                .create()
                .show();
    }

    /**
     * Any other host type, including null, is ignored and nothing is started.
     */
    public static void startActivityForResultCompat(Object host, Intent intent, int requestCode) {
        if (host instanceof Activity) {
            ((Activity) host).startActivityForResult(intent, requestCode);
        } else if (host instanceof Fragment) {
            ((Fragment) host).startActivityForResult(intent, requestCode);
        } else if (host instanceof android.app.Fragment) {
            ((android.app.Fragment) host).startActivityForResult(intent, requestCode);
        }
    }

    public static void requestPermission(Object requestHost, Permissions permission, int requestCode, int messageId, PermissionCallback callback) {
        requestPermission(requestHost, permission, requestCode, messageId, callback, null);
    }

    public static void requestPermission(Object requestHost, Permissions permission, int requestCode, int messageId, PermissionCallback callback, DialogUtils.ClickCallback cancelCb) {
        // A true stored flag, written by recordPermissionRequest when the permission was missing
        // with no rationale to show, leads to the settings dialog instead of a system prompt.
        if (isRecordedGranted(permission)) {
            // By position, messageId becomes the dialog title, R.string.setting the message and
            // R.string.common_cancel the settings label.
            showSettingsDialog(requestHost, messageId, requestCode, R.string.setting, R.string.common_cancel, cancelCb);
        } else {
            requestPermissions(requestHost, new String[]{permission.getPermission()}, requestCode, callback);
        }
    }

    /**
     * Takes a raw permission string and never reads the stored flag, so it always goes straight to
     * requestPermissions.
     */
    public static void requestPermission(Object requestHost, String permission, int requestCode, PermissionCallback callback) {
        requestPermissions(requestHost, new String[]{permission}, requestCode, callback);
    }

    /**
     * 申请权限
     * @param requestHost 哪一个对象申请的权限
     * @param permissions 所申请的权限
     * @param requestCode 请求编码
     * @param callback 结果回调
     */
    public static void requestPermissions(Object requestHost, final String[] permissions
            , int requestCode, PermissionCallback callback) {
        // Null or empty input returns without calling the callback.
        if (permissions == null || permissions.length < 1) return;
        Activity activity = toActivity(requestHost);
        List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
        // Below API 23 there are no runtime requests, so nothing is requested, and the callback
        // gets the full array through onGranted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) callback.onGranted(requestCode, Arrays.asList(permissions));
            return;
        }
        // When some are missing, only those are requested and the callback is not called here; the
        // platform delivers the result to the host, which can pass it to
        // onRequestPermissionsResult. E.g. [CAMERA, RECORD_AUDIO] with CAMERA granted requests
        // only [RECORD_AUDIO].
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            doRequestPermissions(requestHost, deniedPermissions.toArray(
                    new String[deniedPermissions.size()]), requestCode);
        } else if (callback != null) {
            // Everything already granted, so onGranted gets the full original array.
            callback.onGranted(requestCode, Arrays.asList(permissions));
        }
    }

    /**
     * 申请权限
     *
     * @param requestHost
     * @param permissions
     * @param requestCode
     */
    private static void doRequestPermissions(Object requestHost, String[] permissions
            , int requestCode) {
        // A null host or an empty list returns quietly, before the type check that throws.
        if (requestHost == null || permissions == null || permissions.length < 1) return;
        if (requestHost instanceof Activity) {
            ActivityCompat.requestPermissions(((Activity) requestHost),
                    permissions, requestCode);
        } else if (requestHost instanceof Fragment) {
            ((Fragment) requestHost).requestPermissions(permissions, requestCode);
        } else if (requestHost instanceof android.app.Fragment) {
            // A platform Fragment has requestPermissions only from API 23, so below that the call
            // is skipped with no request and no error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((android.app.Fragment) requestHost).requestPermissions(permissions, requestCode);
            }
        } else {
            throw new IllegalArgumentException(requestHost.getClass().getName()
                    + " is not supported");
        }
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the flag stored by recordPermissionRequest under the permission string; true means
     * the permission was last seen missing with no rationale to show, not that it was granted.
     */
    public static boolean isRecordedGranted(Permissions permission) {
        return (boolean) SharedPreferencesUtil.getPreference(permission.getPermission(), Boolean.class);
    }

    /**
     * Returns false for unsupported host types and for a platform Fragment below API 23.
     */
    public static boolean shouldShowRationale(Object host, String permission) {
        if (host instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale(((Activity) host), permission);
        } else if (host instanceof Fragment) {
            return ((Fragment) host).shouldShowRequestPermissionRationale(permission);
        } else if (host instanceof android.app.Fragment) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return ((android.app.Fragment) host).shouldShowRequestPermissionRationale(permission);
            }
        }
        return false;
    }

    /**
     * Asks PackageManager whether the app's own package holds the permission, rather than going
     * through ContextCompat.
     */
    public static boolean hasPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        return (pm.checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean areAllGranted(Context context, String[] permissions) {
        boolean isAllGranted = true;
        if (permissions == null || permissions.length < 1) return isAllGranted;
        int i = 0;
        // Stops at the first permission not granted, e.g. [A, B] with A missing returns false
        // after one check; null or empty input counts as all granted.
        do {
            if (!isGranted(context, permissions[i])) {
                isAllGranted = false;
                break;
            }
            i++;
        } while (i < permissions.length);
        return isAllGranted;
    }
}
