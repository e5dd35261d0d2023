/*
 * Runs the same held-until-attach permission flow on an androidx Fragment. Its request lambda
 * calls requestPermissions with no SDK check. The delegate holds requests made before onAttach,
 * and results go to the checker set through setPermissionChecker.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.content.Context

import androidx.fragment.app.Fragment

internal class SupportPermissionFragment : Fragment(), PermissionFragment {

    private val delegate = DispatchedFragmentPermissionDelegate(
        requestPermissions = { permissions, requestCode -> requestPermissions(permissions, requestCode) },
        isAdded = { isAdded }
    )

    // Public API

    override fun dispatchRequestPermissionsWhenFragmentReady(permissions: Array<String>, requestCode: Int) {
        delegate.dispatchRequestPermissionsWhenReady(permissions, requestCode)
    }

    // Fragment lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)
        delegate.onAttach()
    }

    /**
     * Results for requests issued by this fragment arrive here and are passed to the checker
     * through the delegate.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun setPermissionChecker(checker: ViewPermissionCheckerImpl) {
        delegate.setChecker(checker)
    }
}
