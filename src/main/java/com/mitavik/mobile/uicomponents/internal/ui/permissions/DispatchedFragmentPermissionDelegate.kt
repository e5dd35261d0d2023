/*
 * Holds a permission request until its fragment is attached, then issues it, and passes results on
 * to a checker. The host fragment supplies the request and isAdded lambdas.
 * dispatchRequestPermissionsWhenReady either issues the request at once or stores it. onAttach
 * sends a stored request, and onRequestPermissionsResult forwards results to the checker if one
 * was set.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

internal class DispatchedFragmentPermissionDelegate(private val requestPermissions: (Array<String>, Int) -> Unit,
                                                    private val isAdded: () -> Boolean) {

    /*
     * Fields
     * ------------------------------------------------------------------------------------------------------------------------
     */

    private var checker: ViewPermissionCheckerImpl? = null

    // Request held back until the fragment is attached

    private var hasDispatchedPermissionRequest = false

    private var permissions = emptyArray<String>()

    private var requestCode: Int = 0

    /*
     * Public API
     * ------------------------------------------------------------------------------------------------------------------------
     */

    fun dispatchRequestPermissionsWhenReady(permissions: Array<String>, requestCode: Int) {
        if (isAdded()) {
            requestPermissions(permissions, requestCode)
        } else {
            // Only the latest held request is kept: a second call before attach overwrites
            // permissions and requestCode, so the first request is never issued.
            hasDispatchedPermissionRequest = true
            this.permissions = permissions
            this.requestCode = requestCode
        }
    }

    /*
     * Fragment lifecycle
     * ------------------------------------------------------------------------------------------------------------------------
     */

    fun onAttach() {
        if (hasDispatchedPermissionRequest) {
            // The flag is cleared before issuing, so a later attach does not send the same request
            // again.
            hasDispatchedPermissionRequest = false
            requestPermissions(permissions, requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results that arrive before setChecker is called are dropped.
        checker?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun setChecker(checker: ViewPermissionCheckerImpl) {
        this.checker = checker
    }
}
