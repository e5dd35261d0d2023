/*
 * Runs permission requests from a platform android.app.Fragment through a
 * DispatchedFragmentPermissionDelegate, which holds any request made before onAttach and issues it
 * there; results come back through onRequestPermissionsResult to the checker given by
 * setPermissionChecker.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.app.Fragment
import android.content.Context

import com.mitavik.mobile.uicomponents.internal.utils.SdkVersionUtils

internal class DeprecatedPermissionFragment : Fragment(), PermissionFragment {

    private val delegate = DispatchedFragmentPermissionDelegate(
        requestPermissions = { permissions, requestCode ->
            if (SdkVersionUtils.hasMarshmallow()) {
                requestPermissions(permissions, requestCode)
            }
        },
        isAdded = { isAdded }
    )

    // Public API

    override fun dispatchRequestPermissionsWhenFragmentReady(permissions: Array<String>, requestCode: Int) {
        delegate.dispatchRequestPermissionsWhenReady(permissions, requestCode)
    }

    // Fragment lifecycle

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        delegate.onAttach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun setPermissionChecker(checker: ViewPermissionCheckerImpl) {
        delegate.setChecker(checker)
    }
}
