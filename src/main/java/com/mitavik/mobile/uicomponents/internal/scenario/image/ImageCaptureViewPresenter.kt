/*
 * Binds the image-capture scenario's on-screen controls (boundary overlay, manual capture button,
 * gallery and flashlight buttons, tip text) to the scenario's callbacks and to the current UI
 * theme. initialize finds each view in the root layout, registers this object as the UISettings
 * listener, wires the click handlers and styles every view. release undoes all of that and drops
 * the references. Between those two calls, scenario events drive the boundary overlay and the tip
 * text, and each tip comes from tipSettings first, falling back to the XML settings. A gallery
 * result that arrives while no dependencies are held is stored and delivered on the next
 * initialize.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.ui.CameraCheckableButton
import com.mitavik.mobile.uicomponents.internal.ui.CameraControlButton
import com.mitavik.mobile.uicomponents.internal.ui.applyWindowInsetsToFrameLayoutChild
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.ui.boundary.Boundary
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryData
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryView
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryViewSettings
import com.mitavik.mobile.uicomponents.internal.ui.gallery.SystemGalleryOpener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.ui.tipview.TipTextView
import com.mitavik.mobile.uicomponents.internal.utils.toPoint
import com.mitavik.mobile.uicomponents.internal.utils.toSize

/**
 * The manual capture button calls captureImageManually. onPickImageFromGalleryClick decides
 * whether the system gallery may open. onImageFromGalleryPicked receives the chosen image.
 */
internal class ImageCaptureViewPresenter(
    private val captureImageManually: () -> Unit,
    private val onPickImageFromGalleryClick: () -> Boolean,
    private val onImageFromGalleryPicked: (Uri) -> Unit
) : UISettings.Listener {
    /**
     * Non-null only between initialize and release. The gallery callback also checks it to decide
     * whether to deliver a result now or store it.
     */
    private var dependencies: BaseCaptureScenario.Dependencies? = null
    /**
     * Read each time a tip is shown, so a change here takes effect on the next event rather than
     * immediately.
     */
    private var tipSettings: ImageCaptureTipSettings? = null
    private var boundaryView: BoundaryView? = null
    private var captureButton: ImageView? = null
    private var galleryButton: CameraControlButton? = null
    private var flashlightButton: CameraCheckableButton? = null
    private var tipTextView: TipTextView? = null
    private var systemGalleryOpener: SystemGalleryOpener? = null
    /**
     * Holds at most one image; a later pick made while detached overwrites an earlier one.
     */
    private var pendingGalleryUri: Uri? = null
    /**
     * Reapplied each time buttons are restyled, so a theme or settings change does not re-enable
     * controls that were disabled.
     */
    private var controlsEnabled = true

    /**
     * Dependencies are stored before the views are styled because the styling and tip helpers read
     * them and throw when they are absent. A view missing from the layout leaves its field null,
     * and every later call on it does nothing.
     */
    fun initialize(dependencies: BaseCaptureScenario.Dependencies) {
        this.dependencies = dependencies.apply { uiSettings.setListener(this@ImageCaptureViewPresenter) }
        dependencies.apply {
            boundaryView = rootLayout.findViewById<BoundaryView?>(R.id.uic_image_capture_boundary_view)?.apply {
                setVisible(true)
                // The overlay becomes visible but stays empty until the first boundary event.
                hideAll()
            }
            captureButton = rootLayout.findViewById<ImageView>(R.id.uic_image_capture_capture_image_manually_button)?.apply {
                setOnClickListener { captureImageManually() }
            }
            tipTextView = rootLayout.findViewById(R.id.uic_image_capture_tip_text_view)

            initializeFlashlight(rootLayout, cameraSettings)
            initializeGallery(rootLayout, screenNavigator)

            // Runs only after all views are looked up, so each one found gets styled.
            updateViewsSettings(uiSettings)
        }

        // Runs last, so a stored gallery pick is delivered only once the views and listener are
        // ready.
        sendPendingGalleryUriIfNeeded()
    }

    /**
     * If the gallery callback still fires after this, dependencies is null and the image is kept
     * as pending instead of being delivered.
     */
    fun release() {
        galleryButton?.apply {
            setOnClickListener(null)
            setVisible(false)
        }
        galleryButton = null
        systemGalleryOpener = null

        flashlightButton?.apply {
            setOnClickListener(null)
            setVisible(false)
        }
        flashlightButton = null

        tipTextView?.hideAllText()
        tipTextView = null

        captureButton?.apply {
            setOnClickListener(null)
            setVisible(false)
        }
        captureButton = null

        boundaryView?.apply {
            setVisible(false)
            stopAnimation()
        }
        boundaryView = null

        // The listener is removed before dependencies is cleared, so onChange cannot restyle views
        // that have been released.
        dependencies?.uiSettings?.setListener(null)
        dependencies = null
    }

    fun setTipSettings(tipSettings: ImageCaptureTipSettings?) {
        this.tipSettings = tipSettings
    }

    fun onScenarioStarted() {
        tipTextView?.showPermanentText(getStartedTip(), strict = true)
    }

    fun onStop() {
        boundaryView?.hideAll()
        tipTextView?.hideAllText()
    }

    /**
     * Programmatic equivalent of tapping the gallery button. It does nothing when no gallery
     * button was found or after release.
     */
    fun onPickImageFromGallery() {
        galleryButton?.let { galleryButtonClick(it) }
    }

    /**
     * An acceptable event with null boundary data updates only the tip and leaves the overlay as
     * it was.
     */
    fun onImageBoundaryFoundEvent(event: DocumentBoundaryFound) {
        if (event.isAcceptableCondition) {
            showCornersIfNotNull(event.documentBoundaryData)
            tipTextView?.showPermanentText(getAcceptableConditionTip(), strict = false)
        } else {
            boundaryView?.showCornersTip()
            tipTextView?.showPermanentText(getNotAcceptableConditionTip(), strict = false)
        }
    }

    fun onImageBoundaryNotFoundEvent() {
        boundaryView?.hideAll()

        tipTextView?.showPermanentText(getStartedTip(), strict = true)
    }

    override fun onChange(uiSettings: UISettings) {
        updateViewsSettings(uiSettings)
    }

    /**
     * The flashlight button is not affected. The value is stored so that later restyling keeps it.
     */
    fun enableCaptureControls(enabled: Boolean) {
        controlsEnabled = enabled
        galleryButton?.setEnabledState(enabled)
        captureButton?.setEnabledState(enabled)
    }

    private fun initializeFlashlight(
        rootLayout: View,
        cameraSettings: CaptureView.CameraSettings
    ) {
        // The button's initial checked look mirrors the current camera flashlight setting.
        flashlightButton = rootLayout.findViewById<CameraCheckableButton>(R.id.uic_image_capture_flashlight)?.apply {
            showEnabled(cameraSettings.isFlashlightEnabled())
        }?.apply {
            setOnClickListener {
                // The toggle reads the camera setting on every click rather than the button state,
                // so a change made elsewhere is respected.
                val newEnableValue = !cameraSettings.isFlashlightEnabled()
                cameraSettings.setFlashlightEnabled(newEnableValue)
                flashlightButton?.showEnabled(newEnableValue)
            }
        }
    }

    private fun initializeGallery(
        rootLayout: View,
        screenNavigator: ScreenNavigator
    ) {
        // A new opener is created on each initialize, bound to the current fragment manager.
        systemGalleryOpener = SystemGalleryOpener(screenNavigator.fragmentManager) { uri ->
            if (dependencies != null) {
                onImageFromGalleryPicked(uri)
            } else {
                pendingGalleryUri = uri
            }
        }
        galleryButton = rootLayout.findViewById<CameraControlButton>(R.id.uic_image_capture_gallery)?.apply {
            setOnClickListener { galleryButtonClick(it) }
        }
    }

    private fun sendPendingGalleryUriIfNeeded() {
        // The field is cleared before the callback runs, so the image is delivered only once.
        pendingGalleryUri?.apply {
            pendingGalleryUri = null
            onImageFromGalleryPicked(this)
        }
    }

    /**
     * The gallery opens only when the callback returns true.
     */
    private fun galleryButtonClick(view: View) {
        val canLaunchGallery = onPickImageFromGalleryClick()

        if (canLaunchGallery) {
            systemGalleryOpener?.openGalleryForImage()
        }
    }

    private fun showCornersIfNotNull(documentBoundaryData: DocumentBoundaryData?) {
        if (documentBoundaryData != null)
            boundaryView?.showBoundary(getViewBoundaryData(documentBoundaryData))
    }

    /**
     * Reorders the four detected points: index 0 is bottom-left, 1 top-left, 2 top-right and 3
     * bottom-right, so the boundary must hold at least four points. The frame size and the camera
     * view's top-left offset go with it so the overlay can be placed over the preview.
     */
    private fun getViewBoundaryData(documentBoundaryData: DocumentBoundaryData): BoundaryData {
        val boundary = documentBoundaryData.documentBoundary

        return BoundaryData(
            Boundary(
                topLeft = boundary[1].toPoint(),
                topRight = boundary[2].toPoint(),
                bottomRight = boundary[3].toPoint(),
                bottomLeft = boundary[0].toPoint()
            ), documentBoundaryData.size.toSize(), getCameraTopLeft()
        )
    }

    /**
     * Falls back to (0, 0) when no camera position is known.
     */
    private fun getCameraTopLeft(): Point =
        dependencies?.uiSettings?.cameraPosition?.textureViewTopLeftPosition ?: Point()

    /**
     * Throws when not initialized, so every tip getter must run while dependencies are held.
     */
    private fun getXmlUISettings(): XmlUISettings =
        dependencies?.uiSettings?.xmlUISettings
            ?: throw IllegalStateException("UI settings is not set")

    private fun getCameraSettings(): CaptureView.CameraSettings =
        dependencies?.cameraSettings
            ?: throw IllegalStateException("Camera settings is null")

    private fun getStartedTip(): String {
        return tipSettings?.autoCaptureStartedTip ?: getXmlUISettings().image.lookingForDocumentTip
    }

    private fun getNotAcceptableConditionTip(): String {
        // The XML tip is read even when tipSettings supplies an override, so this throws without
        // dependencies either way.
        val moveCloserTip = getXmlUISettings().image.moveCloserTip
        return tipSettings?.notAcceptableConditionTip ?: moveCloserTip
    }

    private fun getAcceptableConditionTip(): String {
        return tipSettings?.acceptableConditionTip ?: getXmlUISettings().image.dontMoveTip
    }

    /**
     * Called from initialize and from every onChange.
     */
    private fun updateViewsSettings(uiSettings: UISettings) {
        val theme = uiSettings.theme
        updateBoundaryViewSettings(uiSettings, theme)
        updateCaptureButtonViewSettings(uiSettings, theme)
        updateFlashlightViewSettings(uiSettings, theme)
        updateGalleryButtonViewSettings(uiSettings, theme)
        updateTipViewSettings(theme)
    }

    private fun updateBoundaryViewSettings(
        uiSettings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        boundaryView?.updateSettings(
            BoundaryViewSettings(
                captureColor = theme.captureViewColorRes,
                windowInsets = uiSettings.windowInsets
            )
        )
    }

    private fun updateCaptureButtonViewSettings(
        uiSettings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        // A custom color, when set, replaces the theme's capture button color.
        val colorRes = uiSettings.customColor ?: theme.captureButtonColorRes
        captureButton?.apply {
            setVisible(uiSettings.isCaptureButtonVisible)
            setEnabledState(controlsEnabled)
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
            // The offset is applied as right and bottom margins together with the window insets,
            // and it is skipped when no insets are known.
            val dimension = resources.getDimensionPixelOffset(R.dimen.uic_capture_button_margin)
            val windowInsets = uiSettings.windowInsets
            if (windowInsets != null) {
                applyWindowInsetsToFrameLayoutChild(
                    margin = Rect(0, 0, dimension, dimension),
                    windowInsets = windowInsets
                )
            }
        }
    }

    private fun updateFlashlightViewSettings(
        uiSettings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        flashlightButton?.apply {
            setColor(theme.iconBackgroundColorRes)
            setCheckedColor(theme.checkedButtonColorRes)
            setImageResWithTint(
                R.drawable.uic_ic_flashlight,
                theme.iconAndTextColorRes
            )
            // A device without a flashlight never shows the button, whatever the visibility
            // setting.
            if (getCameraSettings().hasFlashlight()) {
                setVisible(uiSettings.isFlashlightButtonVisible)
            } else {
                setVisible(false)
            }

            // Only a top margin is applied here.
            val dimension = context.resources.getDimensionPixelOffset(R.dimen.uic_checkable_button_flashlight_margin)
            val windowInsets = uiSettings.windowInsets
            if (windowInsets != null) {
                applyWindowInsetsToFrameLayoutChild(
                    margin = Rect(0, dimension, 0, 0),
                    windowInsets = windowInsets
                )
            }
        }
    }

    private fun updateGalleryButtonViewSettings(
        uiSettings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        galleryButton?.apply {
            setVisible(uiSettings.isGalleryButtonVisible)
            setEnabledState(controlsEnabled)
            setColor(theme.iconBackgroundColorRes)
            setImageResWithTint(
                R.drawable.uic_ic_gallery,
                theme.iconAndTextColorRes
            )

            val dimension = resources.getDimensionPixelOffset(R.dimen.uic_control_button_gallery_margin)
            val windowInsets = uiSettings.windowInsets
            if (windowInsets != null) {
                applyWindowInsetsToFrameLayoutChild(
                    margin = Rect(0, 0, dimension, dimension),
                    windowInsets = windowInsets
                )
            }
        }
    }

    private fun updateTipViewSettings(theme: CaptureView.UISettings.Theme) {
        tipTextView?.apply {
            setColor(theme.textBackgroundColorRes)
            // The text and the progress indicator share one color.
            val color = ContextCompat.getColor(context, theme.iconAndTextColorRes)
            setTextColor(color)
            setProgressColor(color)
        }
    }
}
