package com.mitavik.mobile.uicomponents.internal.ui

import androidx.fragment.app.Fragment

// True when the activity is finishing or this fragment or one of its parents is being removed
@Suppress("NAME_SHADOWING")
internal inline val Fragment.isFinishing: Boolean
    get() {
        var isFinishing = false
        val activity = activity
        if (activity != null && activity.isFinishing) {
            isFinishing = true
        }
        else {
            // After the state is saved, removal is not checked, so only a finishing activity makes
            // the result true.
            if (!this.isStateSaved) {
                var parent = parentFragment
                // The loop stops at the first ancestor that is being removed.
                while (!isFinishing && parent != null) {
                    isFinishing = isFinishing or parent.isRemoving
                    parent = parent.parentFragment
                }
                isFinishing = isFinishing or this.isRemoving
            }
        }
        return isFinishing
    }
