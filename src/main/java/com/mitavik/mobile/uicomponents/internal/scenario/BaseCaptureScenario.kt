/*
 * Holds a capture scenario's camera resources between two lifecycle calls. setCameraReady stores a
 * Dependencies bundle and marks the scenario usable, and setCameraStop clears both again.
 * Subclasses read the bundle through getDependencies.
 */
package com.mitavik.mobile.uicomponents.internal.scenario

import android.content.Context
import android.os.HandlerThread
import android.widget.FrameLayout

import androidx.annotation.MainThread

import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

abstract class BaseCaptureScenario : CaptureScenario {

    private var dependencies: Dependencies? = null
    protected var isScenarioReadyToUse: Boolean = false

    /**
     * Throws IllegalStateException before setCameraReady and after setCameraStop.
     */
    internal fun getDependencies(): Dependencies {
        return dependencies ?: throw IllegalStateException("Camera is not ready")
    }

    @MainThread
    protected abstract fun onCameraReady()

    @MainThread
    protected abstract fun onCameraStop()

    internal open fun setCameraReady(dependencies: Dependencies) {
        this.dependencies = dependencies
        isScenarioReadyToUse = true
        // Runs last so the hook can already call getDependencies and see the ready flag set.
        onCameraReady()
    }

    internal open fun setCameraStop() {
        // Runs first so teardown in the hook can still reach the dependencies before they are
        // dropped.
        onCameraStop()
        dependencies = null
        isScenarioReadyToUse = false
    }

    /**
     * Hands a scenario the camera, layout, thread and navigation objects as one bundle.
     */
    internal class Dependencies(
        val camera: CameraFeaturesCompat,
        val cameraSettings: CaptureView.CameraSettings,
        val rootLayout: FrameLayout,
        val uiSettings: UISettings,
        val handlerThread: HandlerThread,
        val context: Context,
        val screenNavigator: ScreenNavigator,
        val backListener: BackListener
    )
}
