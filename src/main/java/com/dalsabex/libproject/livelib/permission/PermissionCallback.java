package com.dalsabex.libproject.livelib.permission;

/**
 * Interface:       PermissionCallback
 * Description:     Callback results with onGranted and onDenied to notify implements of Granted and Denied.
 *
 */
public interface PermissionCallback {

    /**
     * This runs when nothing needs requesting, or when all requested permissions end up granted.
     */
    void onGranted();

    void onDenied();

}
