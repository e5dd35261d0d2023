/*
 * Shows a captured image with an editable document boundary and sends each user action to a
 * PreviewImageCropPresenter, which receives this fragment as its view. The image, boundary and
 * page info live in a separate PreviewCropStorageFragment: newInstanceForImage builds it, onCreate
 * adds it under a tag, and after recreation onCreate finds it again by that tag. The presenter is
 * made in onCreate and started at the end of onViewCreated. onDestroy removes the storage only
 * when the screen is really going away. While showProgress is on, dragging and most buttons are
 * blocked.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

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
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.ui.cropview.CropImageView
import com.mitavik.mobile.uicomponents.internal.ui.cropview.VertexDraggablePopupWindow
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.toSize

/**
 * Fragment displays the crop screen after capture
 */
internal class PreviewImageCropFragment : Fragment(), View.OnClickListener, PreviewImageCropView {
    /**
     * Set by newInstanceForImage on first creation; after the fragment is recreated from saved
     * state this field starts null until onCreate looks the storage up by tag.
     */
    private var previewCropStorageFragment: PreviewCropStorageFragment? = null

    companion object {
        private const val IMAGE_STORAGE_FRAGMENT_TAG = "IMAGE_STORAGE_FRAGMENT_TAG"

        /**
         * The storage fragment is not attached to any manager here; it is only held in the field
         * until onCreate commits it.
         */
        fun newInstanceForImage(
            image: Bitmap,
            boundary: List<ImmutablePoint>?,
            capturePageInfo: CapturePageInfo
        ): Fragment {
            val fragment = PreviewImageCropFragment()
            val arguments = Bundle()
            fragment.arguments = arguments
            val imageStorageFragment = PreviewCropStorageFragment().apply {
                this.image = image
                originalBoundary = boundary
                this.capturePageInfo = capturePageInfo
            }
            fragment.previewCropStorageFragment = imageStorageFragment
            return fragment
        }
    }

    private fun setupPreviewCropStorageFragment() {
        // A non-null field means the factory just built this instance, so the storage still has to
        // be added; the cast below throws if no fragment with the tag exists.
        if (previewCropStorageFragment != null) {
            //fragment is created for the first time
            requireFragmentManager()
                .beginTransaction()
                .add(previewCropStorageFragment!!, IMAGE_STORAGE_FRAGMENT_TAG)
                .commit()
        } else {
            //fragment was restored from state
            previewCropStorageFragment = requireFragmentManager().findFragmentByTag(
                IMAGE_STORAGE_FRAGMENT_TAG
            ) as PreviewCropStorageFragment
        }
    }

    /**
     * commitAllowingStateLoss is used because this runs from onDestroy, where state may already be
     * saved and a plain commit would throw.
     */
    private fun clearStorage() {
        if (previewCropStorageFragment != null) {
            requireFragmentManager()
                .beginTransaction()
                .remove(previewCropStorageFragment!!)
                .commitAllowingStateLoss()
        }
    }

    private lateinit var cropImageView: CropImageView
    private lateinit var acceptButton: TextView
    private lateinit var cancelButton: TextView
    private lateinit var autoCropButton: View
    private lateinit var fullCropButton: View
    private lateinit var progressBar: View
    private lateinit var titleTextView: TextView
    private lateinit var vertexDraggablePopupWindow: VertexDraggablePopupWindow
    private lateinit var presenter: PreviewImageCropPresenter

    private fun createPresenter(): PreviewImageCropPresenter {
        // Throws IllegalStateException if the storage was neither set by the factory nor found by
        // tag.
        check(previewCropStorageFragment != null) { "In memory crop storage isn't set" }
        return PreviewImageCropPresenter(this, previewCropStorageFragment!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.uic_fragment_preview, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        setupPreviewCropStorageFragment()
        super.onCreate(savedInstanceState)
        // A storage recreated after the process was killed has lost the image, so the preview
        // closes and the camera comes back; no presenter is made.
        if (previewCropStorageFragment?.hasImage == false) close() else presenter = createPresenter()
    }

    override fun onDestroy() {
        // Example: back navigation removes this fragment with state not saved, so isRemoving is
        // true and storage is cleared. On a configuration change the activity isn't finishing and
        // nothing is removing, so storage stays for the recreated fragment to find. If any
        // ancestor fragment is being removed, this one goes with it.
        val needToClearStorage =
            activity?.isFinishing == true || (!isStateSaved &&
                    (isRemoving || generateSequence(parentFragment) { it.parentFragment }
                        .any { it.isRemoving }))
        if (needToClearStorage)
            clearStorage()
        // The presenter is missing when onCreate closed the screen because the image was lost.
        if (::presenter.isInitialized) presenter.onStop()
        super.onDestroy()
    }

    override fun applyWindowInsets(insets: WindowInsets) {
        // The popup is attached to the window's root view rather than to this fragment's view, so
        // it gets the top inset separately.
        vertexDraggablePopupWindow.applyTopInset(insets.systemWindowInsetTop)
        view?.onApplyWindowInsets(insets)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rootView = requireActivity().window.decorView.rootView
        // Anchored to the decor root view so the popup can appear over the whole window.
        vertexDraggablePopupWindow = VertexDraggablePopupWindow(requireContext(), rootView)
        cropImageView = view.findViewById(R.id.uic_crop_image_view)!!
        cropImageView.setVertexDraggablePreview(vertexDraggablePopupWindow)
        // Every edge movement is reported to the presenter as the full list of points.
        cropImageView.setOnCropEdgesChangeListener(object : CropImageView.OnCropEdgesChangeListener {
            override fun onCropEdgesChanged(points: List<Point>) {
                presenter.onBoundaryChange(points)
            }
        })
        autoCropButton = view.findViewById(R.id.uic_auto_crop)!!
        autoCropButton.setOnClickListener(this)
        fullCropButton = view.findViewById(R.id.uic_crop_full)!!
        fullCropButton.setOnClickListener(this)
        cancelButton = view.findViewById(R.id.uic_crop_cancel)!!
        cancelButton.setOnClickListener(this)
        acceptButton = view.findViewById(R.id.uic_crop_accept)!!
        acceptButton.setOnClickListener(this)
        progressBar = view.findViewById(R.id.uic_crop_progress_bar)!!
        titleTextView = view.findViewById(R.id.uic_crop_title)!!

        // Set callbacks to presenter at the end of function
        if (::presenter.isInitialized) presenter.onStart()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.uic_crop_cancel -> presenter.onCancelClick()
            // cropEdges may be null, in which case null is passed on to the presenter.
            R.id.uic_crop_accept -> presenter.onAcceptClick(cropImageView.cropEdges?.points)
            R.id.uic_auto_crop -> presenter.onAutoCropClick()
            R.id.uic_crop_full -> presenter.onFullCropClick()
            else -> error("Unknown button click")
        }
    }

    override fun close() {
        // popBackStack throws once state is saved, so close does nothing in that case and the
        // screen stays.
        if (!requireFragmentManager().isStateSaved)
            requireFragmentManager().popBackStack()
    }

    override fun setCropButtonsEnabled(isFullEnabled: Boolean, isAutoEnabled: Boolean) {
        // The two buttons are set independently, so either, both or neither may be enabled.
        fullCropButton.setEnabledState(isFullEnabled)
        autoCropButton.setEnabledState(isAutoEnabled)
    }

    override fun showImage(image: Bitmap) {
        vertexDraggablePopupWindow.setImageBitmap(image)
        cropImageView.setImageBitmap(image)
    }

    override fun showBoundary(documentBoundaryData: DocumentBoundaryData) {
        // The boundary's size and points are converted and passed together so that setEdges gets
        // both at once.
        cropImageView.setEdges(
            documentBoundaryData.size.toSize(),
            documentBoundaryData.documentBoundary.toPointArray()
        )
    }

    /**
     * Example: with true, the bar shows, dragging and auto crop are disabled, and accept and
     * cancel lose their listener so taps do nothing. The full crop button is not touched. With
     * false, all of this is undone and this fragment becomes the click listener again.
     */
    override fun showProgress(shouldShow: Boolean) {
        progressBar.setVisible(shouldShow)
        cropImageView.setDragEnabled(!shouldShow)
        autoCropButton.setEnabledState(!shouldShow)
        val clickListener: View.OnClickListener? = if (shouldShow) null else this
        acceptButton.setOnClickListener(clickListener)
        cancelButton.setOnClickListener(clickListener)
    }

    override fun applyStringsFromXmlSettings(settings: XmlUISettings) {
        // All three texts come from the multiPageImage section of the settings.
        with(settings.multiPageImage) {
            acceptButton.text = cropAcceptButton
            cancelButton.text = cropCancelButton
            titleTextView.text = previewTitle
        }
    }
}
