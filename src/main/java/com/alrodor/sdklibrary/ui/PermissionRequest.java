/*
 * Gives a chained entry point: with(activity) attaches or reuses a headless PermissionFragment,
 * withPermissions keeps only the permissions still needed, and start either reports success at
 * once or passes the rest to the fragment. withPermissions must run before start, because start
 * reads the list it builds.
 */
package com.alrodor.sdklibrary.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionRequest {

    private PermissionFragment fragment;
    //PermissionFragment添加到Activity时使用的标签
    private String fragmentTag =
            "com/forms/livelib/permission/AbyPermissionFragment";
    //存储所有待授权的相关权限
    private ArrayList<String> pendingPermissions;

    public PermissionRequest(Activity activity) {
        fragment = this.getOrAddFragment(activity);
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    /**
     * Looking up by tag keeps one fragment per activity, and executePendingTransactions attaches a
     * new one at once, so its getActivity() is non-null when withPermissions checks permissions
     * right after.
     */
    private PermissionFragment getOrAddFragment(Activity activity) {
        PermissionFragment fragment = this.findFragment(activity);
        boolean isNewInstance = fragment == null;
        if (isNewInstance) {
            fragment = new PermissionFragment();
            FragmentManager fragmentManager = activity.getFragmentManager();
            fragmentManager.beginTransaction().add(fragment, fragmentTag).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    private PermissionFragment findFragment(Activity activity) {
        return (PermissionFragment) activity.getFragmentManager().findFragmentByTag(fragmentTag);
    }

    /**
     * Each call replaces the list, and granted or policy-revoked permissions are left out; for
     * example, a call with CAMERA alone, when the camera is already granted, leaves the list
     * empty.
     */
    public PermissionRequest withPermissions(String... requests) {
        pendingPermissions = new ArrayList<>();
        for (String permission : requests) {
            if (isGranted(permission) || isRevoked(permission)) {
                continue;
            }
            pendingPermissions.add(permission);
        }
        return this;
    }

    /**
     * 请求待授权的权限
     */
    public void start(PermissionCallback callback) {
        // Below API 23 permissions are granted at install, so success is reported without asking;
        // an empty list also succeeds at once.
        if (!isMarshmallowOrLater() || pendingPermissions.isEmpty()) {
            callback.onGranted();
        } else {
            String[] permissions = pendingPermissions.toArray(new String[pendingPermissions.size()]);
            requestFromFragment(permissions, callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    void requestFromFragment(String[] permissions, PermissionCallback callback) {
        fragment.request(permissions, callback);
    }

    boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Below API 23 both checks answer without touching the fragment, whose methods use API 23
     * calls: isRevoked gives false and isGranted gives true.
     */
    boolean isRevoked(String permission) {
        return isMarshmallowOrLater() && fragment.isRevokedByPolicy(permission);
    }

    boolean isGranted(String permission) {
        return !isMarshmallowOrLater() || fragment.isGranted(permission);
    }

}
