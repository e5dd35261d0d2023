/*
 * A FrameLayout that inflates the camera preview layout and hands user events and lifecycle
 * signals to a CaptureViewPresenter. The presenter drives the view back through the
 * CaptureViewContract callbacks: messages, dialogs, tips and opening settings. Texts come from XML
 * attributes loaded before the presenter is built. Preview taps, camera position changes, insets,
 * back presses and 180-degree rotations flow into the presenter. Attaching to and detaching from
 * the window start and stop the rotation listener, and detaching also closes any open dialog.
 */
package com.mitavik.mobile.uicomponents

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.app.ActivityCompat
import com.mitavik.mobile.uicomponents.internal.CameraSettingsWeakRef
import com.mitavik.mobile.uicomponents.internal.CaptureViewContract
import com.mitavik.mobile.uicomponents.internal.CaptureViewPresenter
import com.mitavik.mobile.uicomponents.internal.loadXmlUISettings
import com.mitavik.mobile.uicomponents.internal.ui.ContextKt
import com.mitavik.mobile.uicomponents.internal.ui.KeepScreenOnSwitcher
import com.mitavik.mobile.uicomponents.internal.ui.Orientation180FlipListener
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatBuilder
import com.mitavik.mobile.uicomponents.internal.ui.camera.FlashlightFeature
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView
import com.mitavik.mobile.uicomponents.internal.ui.permissions.ViewPermissionCheckerImpl
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.ui.tipview.TipTextView
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario

/**
 * Camera preview with the capture controls. The host starts and stops the camera with its own
 * lifecycle (startCamera in onResume, stopCamera in onPause) and sets the scenario that decides
 * what is captured, such as ImageCaptureScenario.
 */
class CaptureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CaptureViewContract {

    /** Camera settings; the object must not be kept longer than the view. */
    interface CameraSettings {
        fun getResolution(): Resolution
        fun setResolution(resolution: Resolution)
        fun hasFlashlight(): Boolean
        fun isFlashlightEnabled(): Boolean
        fun setFlashlightEnabled(isEnabled: Boolean)

        enum class Resolution { UHD_4K, FULL_HD, HD }
    }

    /** Look of the view and which controls it shows. */
    interface UISettings {
        var theme: Theme
        var isFlashlightButtonVisible: Boolean
        var isCaptureButtonVisible: Boolean
        var isGalleryButtonVisible: Boolean
        var isAutoCaptureButtonVisible: Boolean
        var isCancelButtonVisible: Boolean

        /** Colour resource of the capture button, instead of the theme's. */
        var customColor: Int?

        enum class Theme(
            @ColorRes val captureViewColorRes: Int,
            @ColorRes val captureButtonColorRes: Int,
            @ColorRes val iconBackgroundColorRes: Int,
            @ColorRes val checkedButtonColorRes: Int,
            @ColorRes val iconAndTextColorRes: Int,
            @ColorRes val textBackgroundColorRes: Int,
            @ColorRes val multiPageEditorButtonColorRes: Int
        ) {
            // Each theme supplies colour resource ids in the constructor's parameter order, so a
            // new colour needs a new parameter and a value in both themes.
            LIGHT(
                R.color.uic_light_capture_view, R.color.uic_light_capture_button, R.color.uic_light_icon_background,
                R.color.uic_light_checked_button, R.color.uic_light_icon_and_text, R.color.uic_light_text_background,
                R.color.uic_light_multipage_editor_button
            ),
            DARK(
                R.color.uic_dark_capture_view, R.color.uic_dark_capture_button, R.color.uic_dark_icon_background,
                R.color.uic_dark_checked_button, R.color.uic_dark_icon_and_text, R.color.uic_dark_text_background,
                R.color.uic_dark_multipage_editor_button
            )
        }
    }

    /** Settings beyond the usual: further permissions to ask with the camera one. */
    interface ExtendedSettings {
        fun setAdditionalPermissions(permissions: Array<String>)
        fun setRequestPermissionsResultCallback(callback: ActivityCompat.OnRequestPermissionsResultCallback)
    }

    /**
     * Read from the constructor's attrs before init runs, because Kotlin initialises properties
     * and init blocks in declaration order, and both the presenter and the message texts use it.
     */
    private val xmlUISettings = loadXmlUISettings(context, attrs)
    private val textureView: AutoFitTextureView
    private val messageView: TextView
    /**
     * Looked up without !!, so a layout without this view is allowed and showTemporaryTip then
     * does nothing.
     */
    private val tipTextView: TipTextView?
    private var dialog: Dialog? = null
    /**
     * Exists only while the view is attached to a window whose context yields an activity.
     */
    private var flipListener: Orientation180FlipListener? = null
    private val presenter: CaptureViewPresenter

    /**
     * The presenter reaches the view's layout through this property, which is the view itself.
     */
    override val rootLayout: FrameLayout
        get() = this

    init {
        LayoutInflater.from(context).inflate(R.layout.uic_view_capture, this, true)
        // !! makes a layout that lacks these views fail while the view is being constructed.
        textureView = findViewById(R.id.uic_capture_view_texture)!!
        messageView = findViewById(R.id.uic_capture_view_message)!!
        tipTextView = findViewById(R.id.uic_image_capture_tip_text_view)
        // Built only after the views are found, because the camera builder is given textureView
        // for the preview.
        presenter = CaptureViewPresenter(
            this,
            KeepScreenOnSwitcher(this),
            ViewPermissionCheckerImpl(this),
            CameraCompatBuilder.with(context).showPreviewOn(textureView),
            FlashlightFeature(context),
            xmlUISettings
        )
        textureView.setPositionListener { presenter.onCameraPositionChanged(it) }
        // Every touch is consumed by returning true, so the preview keeps receiving the gesture.
        // Only the finger lifting counts as a click, so a tap reports the point where it ended.
        textureView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                presenter.onPreviewClick(PointF(event.x, event.y))
            }
            true
        }
        // Taps reach the presenter only while isClickable is true; showCameraNeedPermission sets
        // it and showCameraError clears it.
        messageView.setOnClickListener { presenter.onPermissionTipClick() }
    }

    fun startCamera() = presenter.onStartCamera()

    fun stopCamera() = presenter.onStopCamera()

    fun setCaptureScenario(scenario: CaptureScenario?) = presenter.onSetCaptureScenario(scenario)

    fun getUISettings(): UISettings = presenter.getUISettings()

    /**
     * Returns a new CameraSettingsWeakRef around the presenter on every call; as the interface
     * notes, it should not be kept longer than the view.
     */
    fun getCameraSettings(): CameraSettings = CameraSettingsWeakRef(presenter)

    fun getExtendedSettings(): ExtendedSettings = presenter.getExtendedSettings()

    /** To be called from the activity's onBackPressed; true when the view handled it. */
    fun onBackPressed(): Boolean = presenter.onBackPressed()

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        presenter.onApplyWindowInsets(insets)
        // The presenter sees the insets first, and FrameLayout's own handling still decides what
        // is returned.
        return super.onApplyWindowInsets(insets)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without an activity, no rotation listener is made.
        val activity = ContextKt.tryGetActivityFromViewContext(context) ?: return
        flipListener = Orientation180FlipListener(activity, object : Orientation180FlipListener.Listener {
            override fun onOrientation180Flip() = presenter.onOrientation180Flip()
        }).apply { if (canDetectOrientation()) enable() }
    }

    override fun onDetachedFromWindow() {
        // Disabling and dropping the listener stops rotation callbacks once the view is off the
        // window, and open dialogs are closed so they do not outlive it.
        flipListener?.disable()
        flipListener = null
        dismissAllDialogs()
        super.onDetachedFromWindow()
    }

    override fun showCameraInitializing() {
        messageView.setVisible(false)
    }

    override fun showCameraError() {
        messageView.text = context.getString(R.string.uic_camera_error)
        messageView.isClickable = false
        messageView.setVisible(true)
    }

    override fun showCameraNeedPermission() {
        // Title and message are joined on two lines in the one text view.
        messageView.text = "${xmlUISettings.camera.needPermissionTipTitle}\n${xmlUISettings.camera.needPermissionTipMessage}"
        messageView.isClickable = true
        messageView.setVisible(true)
    }

    override fun hideCameraNeedPermission() {
        messageView.setVisible(false)
    }

    /**
     * The negative button only closes the dialog; the positive one calls
     * presenter.onPermissionRequestedClick.
     */
    override fun showPermissionRationaleDialog() = with(xmlUISettings.camera) {
        showDialog(
            dialogPermissionRationaleTitle, dialogPermissionRationaleMessage,
            dialogPermissionRationalePositiveButton, dialogPermissionRationaleNegativeButton
        ) { presenter.onPermissionRequestedClick() }
    }

    override fun showGrantPermissionInSettingsDialog() = with(xmlUISettings.camera) {
        showDialog(
            dialogPermissionSettingsTitle, dialogPermissionSettingsMessage,
            dialogPermissionSettingsPositiveButton, dialogPermissionSettingsNegativeButton
        ) { presenter.onOpenPermissionSettingsClick() }
    }

    override fun openPermissionSettings() {
        // Opens this app's details page in the system settings.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only when no activity is found.
        if (ContextKt.tryGetActivityFromViewContext(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    override fun showTemporaryTip(tip: String, duration: Long) {
        tipTextView?.showTemporaryText(tip, duration)
    }

    /**
     * Only one dialog is tracked at a time.
     */
    override fun dismissAllDialogs() {
        dialog?.dismiss()
        dialog = null
    }

    private fun showDialog(title: String, message: String, positive: String, negative: String, onPositive: () -> Unit) {
        // Any earlier dialog is closed first, so at most one is on screen and dialog always refers
        // to it.
        dismissAllDialogs()
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> onPositive() }
            .setNegativeButton(negative, null)
            .show()
    }
}
