/*
 * Presenter behind a capture view that runs the camera lifecycle, the runtime-permission flow and
 * the camera settings, and hands a ready camera to a capture scenario. onStartCamera registers
 * shared UI objects in a service-locator scope, starts a handler thread, and then either opens the
 * camera or asks for permissions. The camera reports back through onCameraReady, which moves the
 * state to READY and gives the scenario its Dependencies. onStopCamera undoes all of this in
 * reverse. A resolution change or a 180° flip posts a stop-then-start pair to the main looper.
 */
package com.mitavik.mobile.uicomponents.internal

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowInsets

import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.ui.KeepScreenOnSwitcher
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatBuilder
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks
import com.mitavik.mobile.uicomponents.internal.ui.camera.FlashlightFeature
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTexturePosition
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.ui.permissions.PermissionChecker
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

import java.lang.ref.WeakReference

/**
 * Acts as the public CameraSettings, receives camera callbacks from CameraCompat, and receives
 * permission results through the PermissionChecker listener.
 */
internal class CaptureViewPresenter(
    private val viewContract: CaptureViewContract,
    private val keepScreenOnSwitcher: KeepScreenOnSwitcher,
    private val permissionChecker: PermissionChecker,
    private val preconfiguredCameraBuilder: CameraCompatBuilder,
    private val flashlightFeature: FlashlightFeature,
    xmlUiSettings: XmlUISettings
) : CaptureView.CameraSettings, CameraCompatCallbacks, PermissionChecker.PermissionListener {

    companion object {
        private const val LOG_TAG = "CaptureViewPresenter"
        private const val PERMISSION_CODE_REQUEST = 9999
        private const val CAMERA_PERMISSION = Manifest.permission.CAMERA
        private const val CAPTURE_VIEW_SCOPE = "capture view scope"
    }

    /**
     * NONE before start and after stop, STARTED while the camera is opening, READY once
     * onCameraReady fires; only READY means the scenario has been given the camera.
     */
    private var cameraState = CameraState.NONE
    private var camera: CameraCompat? = null
    private var handlerThread: HandlerThread? = null
    /**
     * Holds flashlight and resolution outside the camera object, because a new camera is built on
     * every start and reads these values through the builder.
     */
    private var cameraSettingsRepository: CaptureCameraSettingsRepository = CaptureCameraSettingsRepository()
    private val uiSettings: UISettings = UISettings(xmlUiSettings)
    private val extendedSettings: ExtendedSettingsImpl = ExtendedSettingsImpl()
    private val screenNavigator: ScreenNavigator = ScreenNavigator(viewContract.rootLayout as ViewGroup)
    private val backListener: BackListener = BackListener()
    private var scenario: BaseCaptureScenario? = null

    /**
     * Limits the automatic permission prompt to the first start for the life of this presenter;
     * after that only the permission click handlers request again.
     */
    private var isPermissionAutomaticallyRequested: Boolean = false

    init {
        // Passing a WeakReference means the checker does not keep this presenter reachable on its
        // own.
        permissionChecker.setListener(WeakReference(this))
    }

    private enum class CameraState { NONE, STARTED, READY }

    fun onStartCamera() {
        // Scope setup runs before the state guard, so it happens on every call, including calls
        // that return early below.
        serviceLocator.openScope(CAPTURE_VIEW_SCOPE)
        serviceLocator.addDependency(ScreenNavigator::class.java, screenNavigator, CAPTURE_VIEW_SCOPE)
        serviceLocator.addDependency(UISettings::class.java, uiSettings, CAPTURE_VIEW_SCOPE)
        serviceLocator.addDependency(BackListener::class.java, backListener, CAPTURE_VIEW_SCOPE)

        if (cameraState != CameraState.NONE) return
        // A new thread per start; setScenarioCameraReady throws if it is null, so it must exist
        // before the camera can report ready.
        handlerThread = HandlerThread("CaptureViewHandlerThread").apply { start() }
        cameraState = CameraState.STARTED
        keepScreenOnSwitcher.enable()
        viewContract.showCameraInitializing()
        startCameraIfPermissionsGranted()
    }

    fun onStopCamera() {
        if (cameraState == CameraState.NONE) return

        // Only a READY scenario has received setCameraReady, so only then is it told to stop.
        if (cameraState == CameraState.READY) scenario?.setCameraStop()

        camera?.destroy()
        camera = null

        keepScreenOnSwitcher.disable()
        viewContract.dismissAllDialogs()

        cameraState = CameraState.NONE

        // quitSafely lets messages already due on the thread run before the looper exits.
        handlerThread?.quitSafely()
        handlerThread = null

        // Closed last, after the camera and dialogs are torn down.
        serviceLocator.closeScope(CAPTURE_VIEW_SCOPE)
    }

    fun onShowInfoTip(tip: String, duration: Long) = viewContract.showTemporaryTip(tip, duration)

    fun onPreviewClick(clickPoint: PointF) {
        // Taps are ignored until onCameraPositionChanged has supplied the preview position; the
        // same area drives both metering and focus.
        uiSettings.cameraPosition?.let {
            val clickArea = getClickAreaOnCamera(clickPoint, it)
            camera?.apply {
                setMeteringArea(clickArea)
            }
            camera?.focus(clickArea)
        }
    }

    fun onPermissionTipClick() {
        requestPermissions()
    }

    fun onPermissionRequestedClick() {
        requestPermissions()
    }

    fun onOpenPermissionSettingsClick() {
        viewContract.openPermissionSettings()
    }

    override fun onCameraError(errorCode: Int) {
        viewContract.showCameraError()
    }

    override fun onBackFacingCameraNotFound() {
        viewContract.showCameraError()
    }

    override fun onCameraReady() {
        // Switching to READY first lets onSetCaptureScenario and onStopCamera see the new state.
        cameraState = CameraState.READY
        setScenarioCameraReady()
    }

    fun onBackPressed(): Boolean = backListener.onBackPressed()

    fun onOrientation180Flip() {
        Logger.d(LOG_TAG, "onOrientation180Flip")
        restartCameraIfStarted()
    }

    /**
     * Null clears the scenario. When the camera is already READY, the old scenario is stopped and
     * the new one gets its dependencies at once; otherwise it waits for onCameraReady.
     */
    fun onSetCaptureScenario(scenario: CaptureScenario?) {
        if (scenario != null && scenario !is BaseCaptureScenario) {
            throw IllegalArgumentException("CaptureView currently supports only ImageCaptureScenario")
        }

        if (cameraState == CameraState.READY) {
            this.scenario?.setCameraStop()
            this.scenario = scenario as BaseCaptureScenario?
            setScenarioCameraReady()
        } else {
            this.scenario = scenario as BaseCaptureScenario?
        }
    }

    fun onCameraPositionChanged(cameraPosition: AutoFitTexturePosition) {
        uiSettings.cameraPosition = cameraPosition
    }

    /**
     * Once the opened camera is ready, its own answer is used; before that, the device-level
     * feature check stands in.
     */
    override fun hasFlashlight(): Boolean =
        if (camera?.isCameraReady == true)
            camera?.hasFlashlight() ?: false
        else
            flashlightFeature.hasFlashlight()

    override fun isFlashlightEnabled(): Boolean = cameraSettingsRepository.isFlashlightEnabled

    override fun setFlashlightEnabled(isEnabled: Boolean) {
        // Stored first so the next rebuilt camera keeps the choice, then applied to the live
        // camera if there is one.
        cameraSettingsRepository.isFlashlightEnabled = isEnabled
        camera?.isFlashlightEnabled = isEnabled
    }

    override fun getResolution(): CaptureView.CameraSettings.Resolution = cameraSettingsRepository.resolution

    override fun setResolution(resolution: CaptureView.CameraSettings.Resolution) {
        // For example, FULL_HD set while FULL_HD is current causes no restart, but HD to FULL_HD
        // restarts a started camera so the builder picks up the new size.
        val needRestart = cameraSettingsRepository.resolution != resolution
        cameraSettingsRepository.resolution = resolution
        if (needRestart) {
            restartCameraIfStarted()
        }
    }

    fun getExtendedSettings(): CaptureView.ExtendedSettings = extendedSettings

    fun getUISettings(): CaptureView.UISettings = uiSettings

    fun onApplyWindowInsets(insets: WindowInsets) {
        uiSettings.setWindowInsets(insets)
    }

    /**
     * Returns false for foreign request codes so the caller can route them elsewhere; an empty
     * permissions array is consumed without any action.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != PERMISSION_CODE_REQUEST) {
            return false
        }
        if (permissions.isEmpty()) {
            return true
        }

        extendedSettings.callback?.apply {
            onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        // On denial, the rationale dialog is shown if any permission allows one, else the settings
        // dialog; the need-permission state is shown in both cases.
        if (checkAllPermissionsGranted()) {
            startCamera()
        } else {
            if (shouldShowPermissionsRationale()) {
                viewContract.showPermissionRationaleDialog()
            } else {
                viewContract.showGrantPermissionInSettingsDialog()
            }
            viewContract.showCameraNeedPermission()
        }

        return true
    }

    /**
     * When permissions are already granted, the external callback still gets a synthesized
     * all-granted result, so it hears about every successful start.
     */
    private fun startCameraIfPermissionsGranted() {
        if (checkAllPermissionsGranted()) {
            startCamera()
            sendGrantedToPermissionCallback()
        } else if (!isPermissionAutomaticallyRequested) {
            requestPermissions()
            isPermissionAutomaticallyRequested = true
        }
    }

    private fun startCamera() {
        viewContract.hideCameraNeedPermission()

        val resolution = convertResolution(cameraSettingsRepository.resolution)
        // The same preconfigured builder is reused with current settings; open() starts the
        // process and readiness arrives later through onCameraReady.
        val newCamera = preconfiguredCameraBuilder
            .callbacks(this)
            .flashlight(cameraSettingsRepository.isFlashlightEnabled)
            .preferredResolution(resolution)
            .build()
        newCamera.open()
        camera = newCamera
    }

    private fun setScenarioCameraReady() {
        // Fails fast if called without a camera or handler thread, which would mean it ran outside
        // a started lifecycle.
        scenario?.setCameraReady(
            BaseCaptureScenario.Dependencies(
                camera = camera ?: throw IllegalStateException("Camera is null in onCameraReady"),
                cameraSettings = this,
                rootLayout = viewContract.rootLayout,
                uiSettings = uiSettings,
                handlerThread = handlerThread ?: throw IllegalStateException("Null handler thread when camera ready"),
                context = viewContract.rootLayout.context,
                screenNavigator = screenNavigator,
                backListener = backListener
            )
        )
    }

    private fun restartCameraIfStarted() {
        if (cameraState != CameraState.NONE) {
            // Posting defers the stop and start to a later main-thread turn instead of running
            // them inside the calling method; nothing happens when the camera is not started.
            Handler(Looper.getMainLooper()).post {
                onStopCamera()
                onStartCamera()
            }
        }
    }

    private fun requestPermissions() {
        permissionChecker.requestPermissions(getAllPermissions(), PERMISSION_CODE_REQUEST)
    }

    private fun sendGrantedToPermissionCallback() {
        val permissions = getAllPermissions()
        // One GRANTED entry per permission; for example, the camera plus two additional
        // permissions gives three entries.
        val grantedResult = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
        extendedSettings.callback?.onRequestPermissionsResult(PERMISSION_CODE_REQUEST, permissions, grantedResult)
    }

    private fun checkAllPermissionsGranted(): Boolean = getAllPermissions().all {
        permissionChecker.checkPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    private fun shouldShowPermissionsRationale(): Boolean = getAllPermissions().any {
        permissionChecker.shouldShowRequestPermissionRationale(it)
    }

    /**
     * The camera permission always comes first, followed by any additional permissions from the
     * extended settings.
     */
    private fun getAllPermissions(): Array<String> = arrayOf(CAMERA_PERMISSION) + extendedSettings.getAdditionalPermissions()

    private fun convertResolution(
        resolution: CaptureView.CameraSettings.Resolution
    ): com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution = when (resolution) {
        CaptureView.CameraSettings.Resolution.UHD_4K -> com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution.UHD_4K
        CaptureView.CameraSettings.Resolution.FULL_HD -> com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution.FULL_HD
        CaptureView.CameraSettings.Resolution.HD -> com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution.HD
        else -> throw IllegalArgumentException("Resolution not supported")
    }
}
