/*
 * Shows one page's image so the user can adjust its crop boundary. The page id comes from the
 * fragment arguments and is used to build a PageCropPresenter. The fragment then acts as that
 * presenter's PageCropView, drawing the image, boundary, progress and button states when the
 * presenter asks. Input goes the other way: button clicks and crop-edge drags are passed to the
 * presenter. Views are bound in onViewCreated before presenter.onStart, and presenter.onStop runs
 * in onDestroyView.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.page

import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.ui.cropview.CropImageView
import com.mitavik.mobile.uicomponents.internal.ui.cropview.VertexDraggablePopupWindow
import com.mitavik.mobile.uicomponents.internal.utils.toSize

internal class PageCropFragment : Fragment(), View.OnClickListener, PageCropView {

    private lateinit var presenter: PageCropPresenter

    private lateinit var vertexDraggablePopupWindow: VertexDraggablePopupWindow
    private lateinit var cropImageView: CropImageView
    private lateinit var acceptButton: TextView
    private lateinit var progressBar: View
    private lateinit var titleTextView: TextView
    private lateinit var closeButton: View
    private lateinit var autoCropButton: View
    private lateinit var fullCropButton: View

    /**
     * Returns the id stored by newInstance and throws IllegalStateException when it is absent, so
     * a fragment built without newInstance fails in onCreate.
     */
    private fun getPageId(): String {
        return arguments?.getString(PAGE_ID_ARGUMENT) ?: error("Page id should not be null")
    }

    // PageCropView
    override fun applyStringsFromXmlSettings(settings: XmlUISettings) {
        acceptButton.text = settings.multiPageImage.cropAcceptButton
        titleTextView.text = settings.multiPageImage.cropScreenTitle
    }

    override fun applyWindowInsets(insets: WindowInsets) {
        // The popup is built around the activity's root decor view, not this fragment's view, so
        // it receives the top inset separately.
        vertexDraggablePopupWindow.applyTopInset(insets.systemWindowInsetTop)
        // The view is null outside the onCreateView to onDestroyView window, and then the insets
        // simply are not forwarded.
        view?.onApplyWindowInsets(insets)
    }

    override fun close() {
        // Popping the back stack is not allowed after the state has been saved
        if (!requireFragmentManager().isStateSaved) {
            requireFragmentManager().popBackStack()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.uic_crop_accept -> {
                // Passes null to the presenter when the crop view has no edges yet.
                presenter.onAcceptClick(cropImageView.cropEdges?.points)
            }
            R.id.uic_auto_crop_button -> {
                presenter.onAutoCropClick()
            }
            R.id.uic_full_crop_button -> {
                presenter.onFullCropClick()
            }
            R.id.uic_close_button -> {
                presenter.onCloseClick()
            }
            else -> error("Unknown button click")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter lives as long as the fragment instance, while its onStart and onStop
        // follow the view lifecycle, so one presenter can serve several view recreations.
        presenter = PageCropPresenter(this, getPageId())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.uic_fragment_crop, container, false)
    }

    override fun onDestroyView() {
        // Runs before super, while the view fields still point at the current views.
        presenter.onStop()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()

        vertexDraggablePopupWindow = VertexDraggablePopupWindow(
            requireContext(),
            activity.window.decorView.rootView
        )

        // The !! fails at once if the layout lacks the expected view.
        cropImageView = view.findViewById(R.id.uic_crop_image_view)!!
        cropImageView.setVertexDraggablePreview(vertexDraggablePopupWindow)

        // Each edge change from the crop view is reported to the presenter, so its boundary stays
        // in step with the user's drags.
        cropImageView.setOnCropEdgesChangeListener(object: CropImageView.OnCropEdgesChangeListener {
            override fun onCropEdgesChanged(points: List<Point>) {
                presenter.onBoundaryChange(points)
            }
        })
        acceptButton = view.findViewById(R.id.uic_crop_accept)!!
        acceptButton.setOnClickListener(this)
        progressBar = view.findViewById(R.id.uic_crop_progress_bar)!!
        titleTextView = view.findViewById(R.id.uic_crop_title)!!
        closeButton = view.findViewById(R.id.uic_close_button)!!
        closeButton.setOnClickListener(this)
        autoCropButton = view.findViewById(R.id.uic_auto_crop_button)!!
        autoCropButton.setOnClickListener(this)
        fullCropButton = view.findViewById(R.id.uic_full_crop_button)!!
        fullCropButton.setOnClickListener(this)

        // Called last because presenter callbacks may touch the lateinit view fields, and any
        // field not yet assigned would throw UninitializedPropertyAccessException.
        presenter.onStart()
    }

    override fun setCropButtonsEnabled(isFullEnabled: Boolean, isAutoEnabled: Boolean) {
        fullCropButton.setEnabledState(isFullEnabled)
        autoCropButton.setEnabledState(isAutoEnabled)
    }

    override fun showBoundary(documentBoundaryData: DocumentBoundaryData) {
        // Converts the stored size and boundary into the Size and point array that
        // CropImageView.setEdges takes.
        cropImageView.setEdges(documentBoundaryData.size.toSize(), documentBoundaryData.documentBoundary.toPointArray())
    }

    override fun showImage(image: Bitmap) {
        // The popup gets the same bitmap so its drag preview shows the page being cropped.
        vertexDraggablePopupWindow.setImageBitmap(image)
        cropImageView.setImageBitmap(image)
    }

    override fun showProgress(shouldShow: Boolean) {
        progressBar.setVisible(shouldShow)
        // While progress is visible, dragging is off, so the edges cannot change during the
        // presenter's operation.
        cropImageView.setDragEnabled(!shouldShow)
        // Accept clicks are ignored while progress is shown
        acceptButton.setOnClickListener(if (shouldShow) null else this)
    }

    companion object {
        private const val PAGE_ID_ARGUMENT = "page_id"

        /**
         * For example, newInstance("p1") returns a fragment whose arguments map PAGE_ID_ARGUMENT
         * to "p1", which getPageId later reads.
         */
        fun newInstance(pageId: String): Fragment {
            return PageCropFragment().apply {
                arguments = Bundle().apply {
                    putString(PAGE_ID_ARGUMENT, pageId)
                }
            }
        }
    }
}
