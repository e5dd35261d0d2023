/*
 * Requests runtime permissions for a View by finding the Activity behind its context and routing
 * the request through a headless fragment added to that Activity. A FragmentActivity gets a
 * support fragment, any other Activity gets a platform fragment, and a context with no Activity
 * gets an immediate all-denied result. The fragment is handed this checker and reports back
 * through onRequestPermissionsResult, which forwards to the listener set with setListener. Without
 * a listener, results are answered with false.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.mitavik.mobile.uicomponents.internal.ui.ContextKt
import java.lang.ref.WeakReference

internal class ViewPermissionCheckerImpl(
    private val view: View
) : PermissionChecker {

    /**
     * Held weakly, so this checker does not keep the listener alive; once it is collected, results
     * are answered with false.
     */
    private var listenerWeakRef: WeakReference<PermissionChecker.PermissionListener>? = null

    /**
     * Throws IllegalStateException when the view has no context, so checkPermission fails loudly
     * instead of passing null on.
     */
    private val context: Context
        get() = view.context ?: error("View is not attached to context")

    private fun requestPermissionForDeprecatedActivity(
        permissions: Array<String>,
        requestCode: Int,
        activity: Activity
    ) {
        requestPermissionFromAnyActivity(
            permissions,
            requestCode,
            findFragmentByTag = {
                activity.fragmentManager.findFragmentByTag(PERMISSION_FRAGMENT_TAG)
                    as? DeprecatedPermissionFragment
            },
            createFragment = { DeprecatedPermissionFragment() },
            addFragmentToActivityAllowingStateLoss = { fragment, tag ->
                activity.fragmentManager.beginTransaction()
                    .add(fragment, tag)
                    .commitAllowingStateLoss()
            }
        )
    }

    /**
     * Reuses the fragment already registered under the tag, so repeated requests do not stack
     * fragments. A transaction commit runs asynchronously, so a new fragment may not be attached
     * yet, which is why the request goes through dispatchRequestPermissionsWhenFragmentReady
     * rather than being issued directly.
     */
    private fun <FragmentType : PermissionFragment> requestPermissionFromAnyActivity(
        permissions: Array<String>,
        requestCode: Int,
        findFragmentByTag: (tag: String) -> FragmentType?,
        createFragment: () -> FragmentType,
        addFragmentToActivityAllowingStateLoss: (fragment: FragmentType, tag: String) -> Unit
    ) {
        var fragment = findFragmentByTag(PERMISSION_FRAGMENT_TAG)
        if (fragment == null) {
            fragment = createFragment()
            addFragmentToActivityAllowingStateLoss(fragment, PERMISSION_FRAGMENT_TAG)
        }
        // Set on every call, including for a reused fragment, so results reach this checker
        // instance.
        fragment.setPermissionChecker(this)
        fragment.dispatchRequestPermissionsWhenFragmentReady(
            permissions = permissions,
            requestCode = requestCode
        )
    }

    private fun requestPermissionsForSupportFragmentActivity(
        permissions: Array<String>,
        requestCode: Int,
        fragmentActivity: FragmentActivity
    ) {
        val supportFragmentManager = fragmentActivity.supportFragmentManager
        requestPermissionFromAnyActivity(
            permissions,
            requestCode,
            findFragmentByTag = {
                supportFragmentManager.findFragmentByTag(PERMISSION_FRAGMENT_TAG)
                        as? SupportPermissionFragment
            },
            createFragment = { SupportPermissionFragment() },
            addFragmentToActivityAllowingStateLoss = { fragment, tag ->
                supportFragmentManager.beginTransaction()
                    .add(fragment, tag)
                    .commitAllowingStateLoss()
            }
        )
    }

    /**
     * Answers without asking the user: for two permissions this builds an IntArray of two
     * PERMISSION_DENIED values and delivers it synchronously.
     */
    private fun sendDeniedRequestResult(permissions: Array<String>, requestCode: Int) {
        onRequestPermissionsResult(
            requestCode,
            permissions,
            IntArray(permissions.size) { PackageManager.PERMISSION_DENIED }
        )
    }

    override fun checkPermission(permission: String) =
        ContextCompat.checkSelfPermission(context, permission)

    /**
     * Returns true only when a live listener exists and itself returns true.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean = listenerWeakRef?.get()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ?: false

    /**
     * The run block returns Unit, which is non-null, so the fallback after the elvis operator runs
     * only when the cast to FragmentActivity fails.
     */
    override fun requestPermissions(permissions: Array<String>, requestCode: Int) {

        // View.context can be inflater context or DecorView context
        // If context is not activity, it will be checked in this function
        val newActivity = ContextKt.tryGetActivityFromViewContext(view.context)

        // No Activity could be reached from the view's context, so no fragment can host the
        // request.
        if (newActivity == null) {
            sendDeniedRequestResult(permissions, requestCode)
            return
        }

        (newActivity as? FragmentActivity)?.run {
            requestPermissionsForSupportFragmentActivity(permissions, requestCode, this)
        } ?: requestPermissionForDeprecatedActivity(permissions, requestCode, newActivity)

    }

    override fun setListener(listenerWeakRef: WeakReference<PermissionChecker.PermissionListener>?) {
        this.listenerWeakRef = listenerWeakRef
    }

    /**
     * Returns false when no Activity is reachable, the same as when no rationale is needed.
     */
    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        val newActivity = ContextKt.tryGetActivityFromViewContext(view.context) ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(newActivity, permission)
    }

    companion object {
        /**
         * Shared by both fragment managers; lookup matches by tag and then casts, so a fragment of
         * another type under this tag is not reused.
         */
        private const val PERMISSION_FRAGMENT_TAG = "VIEW_PERMISSION_CHECKER_FRAGMENT_TAG"
    }

}
