/*
 * Watches the activity's back stack and tells one listener whether the container is visible (holds
 * no fragment) or overlapped by one. The FragmentManager is resolved lazily on first use of
 * fragmentManager, and that first use also records the starting visibility and subscribes to back
 * stack changes. setListener touches fragmentManager, so it starts tracking. Callbacks fire only
 * when visibility flips, not on every back stack change.
 */
package com.mitavik.mobile.uicomponents.internal.ui.navigation

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.ui.ContextKt.tryGetActivityFromViewContext

/**
 * Current implementation doesn't support multiple fragment containers under the one FragmentManager.
 * In such case, navigation may be improper.
 */
internal class ScreenNavigator(
    private val container: ViewGroup
) {
    val fragmentManager: FragmentManager by lazy {
        getAccessToFragmentManager()
    }
    private var previousIsContainerVisible = false
    private var listener: ContainerVisibilityListener? =
        null
    private val onBackStackChangeListener = ::onBackStackChanged

    init {
        // Fragments are found by container id, so a container without one gets the library's id.
        if (container.id == View.NO_ID) {
            container.id = R.id.uic_screen_navigator_container
        }
    }

    private fun getAccessToFragmentManager(): FragmentManager {
        val activity = tryGetActivityFromViewContext(container.context)
        // Throws IllegalStateException when the view context does not lead to a FragmentActivity.
        check(activity is FragmentActivity) {
            "Current scenario works only on FragmentActivity"
        }
        val fragmentManager = activity.supportFragmentManager
        // Baseline is taken before subscribing, so the first change is compared against the real
        // starting state.
        previousIsContainerVisible = isContainerVisible(fragmentManager)
        fragmentManager.addOnBackStackChangedListener(onBackStackChangeListener)
        return fragmentManager
    }

    private fun isContainerVisible(fragmentManager: FragmentManager): Boolean {
        val topFragment = fragmentManager.findFragmentById(containerId)
        return topFragment == null
    }

    val containerId: Int
        get() = container.id

    fun setListener(listener: ContainerVisibilityListener?) {
        this.listener = listener
        // A new listener is told the current state at once; passing null just detaches.
        if (listener != null) {
            if (isContainerVisible(fragmentManager)) {
                listener.onContainerVisible()
            } else {
                listener.onContainerOverlapped()
            }
        }
    }

    private fun onBackStackChanged() {
        val isContainerVisible = isContainerVisible(fragmentManager)
        // Pushing a first fragment turns true into false and reports overlapped; pushing a second
        // leaves false, so nothing is sent.
        if (isContainerVisible != previousIsContainerVisible) {
            if (isContainerVisible) {
                listener?.onContainerVisible()
            } else {
                listener?.onContainerOverlapped()
            }
        }
        previousIsContainerVisible = isContainerVisible
    }

    internal interface ContainerVisibilityListener {
        fun onContainerVisible()

        fun onContainerOverlapped()
    }
}
