/*
 * Keeps at most one BackHandler and asks it to handle back presses, returning false when none is
 * set.
 */
package com.mitavik.mobile.uicomponents.internal.ui.navigation

class BackListener {
    private var handler: BackHandler? = null

    /**
     * @return true if back handled
     */
    fun onBackPressed(): Boolean = handler?.backHandled() ?: false

    fun remove(handler: BackHandler) {
        // Identity check, so removing an outdated handler leaves a newer one in place.
        if (this.handler === handler) {
            this.handler = null
        }
    }

    fun set(handler: BackHandler) {
        this.handler = handler
    }
}
