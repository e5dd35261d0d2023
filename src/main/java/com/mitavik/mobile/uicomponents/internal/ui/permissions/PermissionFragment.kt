package com.mitavik.mobile.uicomponents.internal.ui.permissions

/**
 * A headless fragment that requests permissions for the view and hands the result to the checker.
 */
internal interface PermissionFragment {
    fun dispatchRequestPermissionsWhenFragmentReady(permissions: Array<String>, requestCode: Int)

    fun setPermissionChecker(checker: ViewPermissionCheckerImpl)
}
