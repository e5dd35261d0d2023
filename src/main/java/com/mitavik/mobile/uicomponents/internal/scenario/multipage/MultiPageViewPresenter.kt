/*
 * Connects the overlay controls of the multi-page capture screen to callbacks supplied by the
 * caller and restyles them when UI settings change. The controls are the flashlight, auto-capture
 * toggle, cancel button, page-viewer button, progress bar and tip text, all looked up in a shared
 * root layout. initialize must run first: it stores the dependencies, finds the views and applies
 * the current settings. After release clears these references, the public methods fall through
 * their null-safe calls. onScreenVisible and onScreenOverlapped add and remove this object as back
 * handler and settings listener, so back presses and theme changes reach it only while the screen
 * is in front. Close behaviour and page-viewer visibility read modeHolder's current mode on each
 * call, so mode changes take effect without reinitializing.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.ui.CameraCheckableButton
import com.mitavik.mobile.uicomponents.internal.ui.CameraControlButton
import com.mitavik.mobile.uicomponents.internal.ui.CameraControlTextButton
import com.mitavik.mobile.uicomponents.internal.ui.applyWindowInsetsToFrameLayoutChild
import com.mitavik.mobile.uicomponents.internal.ui.setInvisible
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler
import com.mitavik.mobile.uicomponents.internal.ui.tipview.TipTextView
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/**
 * isAutoCaptureEnabled is a mutable copy of the toggle state. Each tap flips it locally and
 * reports the new value through setAutoCaptureEnabled.
 */
internal class MultiPageViewPresenter(
    private val modeHolder: CaptureModeHolder,
    private val openPageViewer: () -> Unit,
    private val cancelCapture: () -> Unit,
    private var isAutoCaptureEnabled: Boolean,
    private val setAutoCaptureEnabled: (Boolean) -> Unit
) : UISettings.Listener, BackHandler {
    /**
     * Stays null before initialize and after release. Every method that reads it returns early or
     * skips its work in that state.
     */
    private var dependencies: BaseCaptureScenario.Dependencies? = null
    private var flashlightButton: View? = null
    private var autoCaptureButton: CameraCheckableButton? = null
    private var pageViewerButton: CameraControlTextButton? = null
    private var cancelButton: CameraControlButton? = null
    private var progressView: ProgressBar? = null
    private var tipTextView: TipTextView? = null

    override fun onChange(uiSettings: UISettings) = updateViewsSettings(uiSettings)

    /**
     * Always consumes the back press, sending it through the same close logic as the cancel
     * button.
     */
    override fun backHandled(): Boolean {
        onCloseClicked()
        return true
    }

    /**
     * Call this when the screen comes to the front. Each call here should be matched by
     * onScreenOverlapped, or back presses keep reaching this presenter.
     */
    fun onScreenVisible() {
        dependencies?.backListener?.set(this)
        dependencies?.uiSettings?.setListener(this)
    }

    /**
     * Clears the settings listener by passing null, not by checking that this presenter is the
     * current listener.
     */
    fun onScreenOverlapped() {
        dependencies?.backListener?.remove(this)
        dependencies?.uiSettings?.setListener(null)
    }

    fun initialize(
        dependencies: BaseCaptureScenario.Dependencies
    ) {
        this.dependencies = dependencies
        val frameLayout = dependencies.rootLayout

        initializeFlashlightButton(frameLayout)
        initializeTipTextView(frameLayout)
        initializeAutoCapture(frameLayout)
        initializeCancelButton(frameLayout)
        initializePageViewer(frameLayout)
        initializeProgressView(frameLayout)

        // Applies the settings as they are now, so the views are styled before any onChange call
        // arrives.
        updateViewsSettings(dependencies.uiSettings)
    }

    /**
     * Removes click listeners and hides the clickable controls and the progress bar. The
     * flashlight button and tip view are only dereferenced, so their visibility is left as it was.
     */
    fun release() {
        flashlightButton = null

        autoCaptureButton?.setOnClickListener(null)
        autoCaptureButton?.setVisible(false)
        autoCaptureButton = null

        pageViewerButton?.setOnClickListener(null)
        pageViewerButton?.setVisible(false)
        pageViewerButton = null

        cancelButton?.setOnClickListener(null)
        cancelButton?.setVisible(false)
        cancelButton = null

        progressView?.setVisible(false)
        progressView = null

        tipTextView = null

        dependencies = null
    }

    /**
     * Showing progress also hides the page-viewer button. Hiding progress does not bring the
     * button back; updatePageViewerState decides that.
     */
    fun showProgressView(shouldShowProgress: Boolean) {
        progressView?.setVisible(shouldShowProgress)
        if (shouldShowProgress) {
            pageViewerButton?.setInvisible(true)
        }
    }

    /**
     * Returns without touching the tip when the settings are null or have no manual-capture text
     * for this page index.
     */
    fun onManualCaptureEnabled(uiSettings: MultiPageImageCaptureScenario.UISettings?, pageIndex: Int) {
        val manualCaptureTipText = uiSettings?.getString(
            MultiPageImageCaptureScenario.ResourceType.MANUAL_CAPTURE_TIP,
            pageIndex
        ) ?: return

        tipTextView?.showPermanentText(manualCaptureTipText, false)
    }

    /**
     * Returns without changing the button if the context or XML settings are unavailable.
     */
    fun updatePageViewerState(pageCount: Int) {
        val context = dependencies?.context ?: return
        val xmlUISettings = dependencies?.uiSettings?.xmlUISettings ?: return

        // For example, 0 pages in an unordered mode hides the button and leaves its text alone.
        // With 3 pages the text is refreshed and the button is shown only under SessionLimit.Free;
        // under any other limit it stays invisible.
        val shouldAnimateButton = if (pageCount > 0 || modeHolder.mode.ordered) {
            pageViewerButton?.setText(getPageCountText(context, xmlUISettings, pageCount))
            true
        } else {
            false
        }

        val shouldShowPageViewer = shouldAnimateButton && (modeHolder.mode.sessionLimit == SessionLimit.Free)
        pageViewerButton?.setInvisible(!shouldShowPageViewer)
    }

    /**
     * Animates the captured bitmap from the root layout toward the page-viewer button. Nothing
     * happens before initialize or after release.
     */
    fun showPreviewAnimation(bitmap: Bitmap) {
        val rootLayout = dependencies?.rootLayout ?: return
        val viewerButton = pageViewerButton ?: return

        PreviewAnimation.startAnimation(rootLayout.context, rootLayout, viewerButton, bitmap)
    }

    private fun initializeFlashlightButton(frameLayout: FrameLayout) {
        // Pins the flashlight to the top-end corner; the inset margins applied later are measured
        // from that corner.
        flashlightButton = frameLayout.findViewById(R.id.uic_image_capture_flashlight)
        (flashlightButton?.layoutParams as FrameLayout.LayoutParams)
            .gravity = Gravity.END or Gravity.TOP
    }

    private fun initializeTipTextView(frameLayout: FrameLayout) {
        tipTextView = frameLayout.findViewById(R.id.uic_image_capture_tip_text_view)
    }

    private fun initializeAutoCapture(frameLayout: FrameLayout) {
        autoCaptureButton = frameLayout.findViewById(R.id.uic_image_capture_auto_capture)
        autoCaptureButton?.apply {
            showEnabled(isAutoCaptureEnabled)
            setOnClickListener {
                // The qualified name targets the presenter's field, because inside apply the
                // receiver is the button. The new value then updates the button's look and is
                // passed to the callback.
                isAutoCaptureEnabled = !this@MultiPageViewPresenter.isAutoCaptureEnabled
                showEnabled(isAutoCaptureEnabled)
                setAutoCaptureEnabled(isAutoCaptureEnabled)
            }
        }
    }

    private fun initializeCancelButton(frameLayout: FrameLayout) {
        cancelButton = frameLayout.findViewById(R.id.uic_image_capture_cancel)
        cancelButton?.setOnClickListener { onCloseClicked() }
    }

    private fun initializePageViewer(frameLayout: FrameLayout) {
        pageViewerButton = frameLayout.findViewById(R.id.uic_image_capture_page_viewer)
        pageViewerButton?.setOnClickListener { openPageViewer() }
    }

    private fun initializeProgressView(frameLayout: FrameLayout) {
        progressView = frameLayout.findViewById(R.id.uic_multipage_preview_progress_bar)
    }

    private fun getPageCountText(
        context: Context,
        xmlUISettings: XmlUISettings,
        pageCount: Int
    ): String {
        // A fixed limit formats both numbers, for example 2 of 5. Any other limit picks the plural
        // form by pageCount and also passes pageCount as the format argument.
        return when (val captureLimit = modeHolder.mode.captureLimit) {
            is CaptureLimit.Fixed -> {
                context.getString(
                    xmlUISettings.multiPageImage.cameraNumberOfCapturedPagesFixedCount,
                    pageCount,
                    captureLimit.pageCount
                )
            }
            else -> {
                context.resources.getQuantityString(
                    xmlUISettings.multiPageImage.cameraNumberOfCapturedPages, pageCount, pageCount
                )
            }
        }
    }

    /**
     * In a free session closing cancels the whole capture. Under any other limit it opens the page
     * viewer instead.
     */
    private fun onCloseClicked() =
        if (modeHolder.mode.sessionLimit == SessionLimit.Free) {
            cancelCapture()
        } else {
            openPageViewer()
        }

    /**
     * The theme is read once and shared by every control updater.
     */
    private fun updateViewsSettings(settings: UISettings) {
        val theme = settings.theme

        updateFlashlightViewSettings(settings)
        updateAutoCaptureViewSettings(settings, theme)
        updateCancelButtonViewSettings(settings, theme)
        updatePageViewerSettings(theme)
        updateProgressViewSettings()
    }

    private fun updateFlashlightViewSettings(settings: UISettings) {
        // Without a context the method returns and no insets are applied. The margin Rect is
        // (left, top, right, bottom), so the offset goes on the top and end sides, matching the
        // top-end gravity.
        val dimensionPixelOffset = dependencies?.context?.resources
            ?.getDimensionPixelOffset(R.dimen.uic_checkable_button_flashlight_margin)
            ?: return

        settings.windowInsets?.let { windowInsets ->
            flashlightButton?.applyWindowInsetsToFrameLayoutChild(
                margin = Rect(0, dimensionPixelOffset, dimensionPixelOffset, 0),
                windowInsets = windowInsets
            )
        }
    }

    private fun updateAutoCaptureViewSettings(
        settings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        autoCaptureButton?.run {
            setVisible(isVisible = settings.isAutoCaptureButtonVisible)
            setColor(theme.iconBackgroundColorRes)
            setCheckedColor(theme.checkedButtonColorRes)
            setImageResWithTint(
                drawableRes = R.drawable.uic_ic_auto_capture,
                colorRes = theme.iconAndTextColorRes
            )

            // Applied to the left and top sides, placing the toggle near the top-start corner.
            val buttonMargin = resources
                .getDimensionPixelOffset(R.dimen.uic_checkable_button_auto_capture_margin)

            settings.windowInsets?.let { windowInsets ->
                applyWindowInsetsToFrameLayoutChild(
                    margin = Rect(
                        buttonMargin,
                        buttonMargin,
                        0,
                        0
                    ),
                    windowInsets = windowInsets
                )
            }
        }
    }

    private fun updateCancelButtonViewSettings(
        settings: UISettings,
        theme: CaptureView.UISettings.Theme
    ) {
        cancelButton?.run {
            setVisible(isVisible = settings.isCancelButtonVisible)
            setColor(theme.iconBackgroundColorRes)
            setImageResWithTint(
                drawableRes = R.drawable.uic_ic_cancel,
                colorRes = theme.iconAndTextColorRes
            )

            // Applied to the left and bottom sides, placing the cancel button near the
            // bottom-start corner.
            val spacing = resources.getDimensionPixelOffset(R.dimen.uic_control_button_cancel_margin)

            // Reads insets from the stored dependencies rather than from the settings argument
            // used for the other controls.
            dependencies?.uiSettings?.windowInsets?.let { windowInsets ->
                applyWindowInsetsToFrameLayoutChild(
                    margin = Rect(
                        spacing,
                        0,
                        0,
                        spacing
                    ),
                    windowInsets = windowInsets
                )
            }
        }
    }

    private fun updatePageViewerSettings(theme: CaptureView.UISettings.Theme) {
        pageViewerButton?.run {
            setColor(theme.iconBackgroundColorRes)
            setImageResWithTint(
                drawableRes = R.drawable.uic_ic_chevron_right,
                colorRes = theme.multiPageEditorButtonColorRes
            )
            setTextColor(theme.multiPageEditorButtonColorRes)

            // Uses the same bottom-end offsets as the progress bar so that both sit at the same
            // corner.
            applyWindowInsetsToPagePreview(this)
        }
    }

    private fun updateProgressViewSettings() {
        progressView?.run {
            applyWindowInsetsToPagePreview(this)
        }
    }

    /**
     * The margins go on the end and bottom sides only. When no window insets are known yet, the
     * view's layout is left unchanged.
     */
    private fun applyWindowInsetsToPagePreview(view: View) {
        val bottom = view.resources.getDimensionPixelOffset(R.dimen.uic_page_preview_margin_bottom)
        val end = view.resources.getDimensionPixelOffset(R.dimen.uic_page_preview_margin_end)

        dependencies?.uiSettings?.windowInsets?.let { windowInsets ->
            view.applyWindowInsetsToFrameLayoutChild(
                margin = Rect(0, 0, end, bottom),
                windowInsets = windowInsets
            )
        }
    }
}
