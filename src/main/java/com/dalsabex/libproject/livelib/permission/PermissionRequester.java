package com.dalsabex.libproject.livelib.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Class:       PermissionRequester    This is a runtime permission requester used to simplify granting permissions
 *
 * @see PermissionFragment
 */
public class PermissionRequester {

    /**
     * The tag is how an existing fragment is found again. Changing it would add a second fragment
     * to the activity.
     */
    private String FRAGMENT_TAG = "com/forms/livelib/permission/FrpPermissionFragment";
    private PermissionFragment fragment;
    private ArrayList<String> pendingPermissions;

    public PermissionRequester(Activity activity) {
        fragment = getOrCreateFragment(activity);
    }

    /**
     * Construct new instance of PermissionRequester, the param parameter is the android activity which in.
     *
     * @see PermissionRequester#PermissionRequester(Activity).
     */
    public static PermissionRequester of(Activity activity) {
        return new PermissionRequester(activity);
    }

    private PermissionFragment getOrCreateFragment(Activity activity) {
        PermissionFragment fragment = findFragment(activity);
        if (fragment == null) {
            fragment = new PermissionFragment();
            FragmentManager fragmentManager = activity.getFragmentManager();
            // commitAllowingStateLoss avoids the exception a plain commit throws after the
            // activity state has been saved.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            // The pending transaction is executed now so the fragment is attached before
            // setPermissions calls getActivity() through it.
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    private PermissionFragment findFragment(Activity activity) {
        return (PermissionFragment) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    /**
     * Set runtime permissions to request; granted and revoked ones are skipped.
     *
     * @param permissions must be same as AndroidManifest.xml declared
     * @return PermissionRequester
     */
    public PermissionRequester setPermissions(String... permissions) {
        // setPermissions must be called before request, because pendingPermissions stays null
        // until then. Each call replaces the previous list.
        pendingPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission) && !isPermissionRevoked(permission)) {
                pendingPermissions.add(permission);
            }
        }
        return this;
    }

    /**
     * Request runtime permissions which were set by setPermissions.
     *
     * @param callback permission callback
     */
    public void request(final PermissionCallback callback) {
        // Before API 23, permissions are granted at install. An empty list also means nothing
        // needs asking. In both cases onGranted runs at once.
        if (!isMarshmallowOrAbove() || pendingPermissions.isEmpty()) {
            callback.onGranted();
        } else {
            requestFragment(pendingPermissions.toArray(new String[pendingPermissions.size()]), callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    void requestFragment(String[] permissions, PermissionCallback callback) {
        fragment.requestPermissionsWithCallback(permissions, callback);
    }

    boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Short-circuiting keeps the API 23 calls from running on older versions.
     */
    boolean isPermissionRevoked(String permission) {
        return isMarshmallowOrAbove() && fragment.isPermissionRevoked(permission);
    }

    boolean isPermissionGranted(String permission) {
        // Before API 23, every permission counts as granted.
        return !isMarshmallowOrAbove() || fragment.isPermissionGranted(permission);
    }
}
