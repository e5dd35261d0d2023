/*
 * Reports rotations of exactly 180 degrees by reading the display rotation on each sensor
 * callback; the base class delivers callbacks only after enable() is called.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.app.Activity
import android.hardware.SensorManager
import android.view.Display
import android.view.OrientationEventListener
import android.view.WindowManager
import kotlin.math.abs

internal class Orientation180FlipListener(
    activity: Activity,
    private val listener: Orientation180FlipListener.Listener
) : OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {

    private val windowManager: WindowManager = activity.windowManager
    private var rotation = windowManager.defaultDisplay.rotation

    override fun onOrientationChanged(orientation: Int) {
        val display: Display = windowManager.defaultDisplay

        val newRotation: Int = display.rotation
        // Rotation constants run from 0 to 3, so a gap of 2 is a half turn, for example 1 to 3;
        // quarter turns leave the stored value unchanged.
        if (abs(newRotation - rotation) == 2) {
            rotation = newRotation
            listener.onOrientation180Flip()
        }
    }

    interface Listener {
        fun onOrientation180Flip()
    }
}
