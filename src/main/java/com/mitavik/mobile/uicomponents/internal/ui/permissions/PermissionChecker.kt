package com.mitavik.mobile.uicomponents.internal.ui.permissions

import java.lang.ref.WeakReference

/**
 * Checks and requests runtime permissions for the capture view.
 */
interface PermissionChecker {
    fun checkPermission(permission: String): Int

    fun requestPermissions(permissions: Array<String>, requestCode: Int)

    fun setListener(listenerWeakRef: WeakReference<PermissionListener>?)

    fun shouldShowRequestPermissionRationale(permission: String): Boolean

    interface PermissionListener {
        /**
         * Returns true when the result was for this listener.
         */
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
