/*
 * Pager adapter that turns an array of PageViewModel into page views, each showing a loaded image,
 * a placeholder or an add-pages prompt. setPageViewModels swaps the array and rebinds everything;
 * onBindViewHolder picks a layout by model type, and onUnbindViewHolder clears it. Captured pages
 * ask imageLoader for their bitmap through a weakly held callback, which drops results for pages
 * the holder no longer shows. onPageSelectionChanged fans out to every holder created so far to
 * reset zoom.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.ui.ZoomImageView
import com.mitavik.mobile.uicomponents.internal.ui.recycler_pager_adapter.RecyclerPagerAdapter
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import java.lang.ref.WeakReference

internal class PagesAdapter : RecyclerPagerAdapter<View, PagesAdapter.ViewHolder>() {
    companion object {
        /**
         * Milliseconds to wait before discarding zoom after a selection change, used only when the
         * image view has a handler.
         */
        private const val DISCARD_IMAGE_ANIMATION_DELAY = 300L
    }

    var onPageClicked: (() -> Unit)? = null
    var imageLoader: ImageLoader? = null
    private var xmlUISettings: XmlUISettings? = null
    /**
     * Holders are added on creation and never removed in this code, so the list keeps each created
     * holder reachable for the adapter's lifetime.
     */
    private val selectionListenerList = mutableListOf<PageSelectionChangedListener>()

    private var pageViewModels: Array<PageViewModel> = emptyArray()
    /**
     * Shared by all holders; only the placeholder layouts (NotCaptured and AddPages) attach it,
     * forwarding taps to onPageClicked.
     */
    private val imageClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            onPageClicked?.invoke()
        }
    }

    override fun getCount() = pageViewModels.size

    /**
     * Maps a holder back to its model's index in the current array, matched with equals. An
     * unbound holder, or one whose model was dropped by setPageViewModels (indexOf gives -1),
     * returns POSITION_NONE.
     */
    override fun getItemPosition(item: Any): Int {
        val pagePosition = (item as ViewHolder).pageViewModel?.let {
            pageViewModels.indexOf(it)
        } ?: POSITION_NONE

        return if (pagePosition < 0) {
            POSITION_NONE
        } else {
            pagePosition
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val pageViewModel = pageViewModels[position]
        viewHolder.bind(pageViewModel)
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Inflated without a parent, hence the lint suppression; each new holder is registered for
        // selection events at once.
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.uic_list_item_page, null, false)
        return ViewHolder(itemView).also {
            selectionListenerList.add(it)
        }
    }

    fun onPageSelectionChanged() {
        selectionListenerList.forEach { it.onPageSelectionChanged() }
    }


    override fun onUnbindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.unbind()
    }

    fun setPageViewModels(models: Array<PageViewModel>, xmlUISettings: XmlUISettings) {
        pageViewModels = models
        this.xmlUISettings = xmlUISettings
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerPagerAdapter.ViewHolder<View>(itemView), PageSelectionChangedListener {
        private val imageView = itemView.findViewById<View>(R.id.uic_page_image_view) as ZoomImageView
        private val placeholderTextView = itemView.findViewById<View>(R.id.uic_page_placeholder_text_view) as TextView
        private val nameTextView = itemView.findViewById<View>(R.id.uic_page_name_text_view) as TextView

        var pageViewModel: PageViewModel? = null

        private fun setupCaptured(captured: PageViewModel.Captured) {
            // The loader gets only a weak reference; callback is a field of this holder, so it
            // lives as long as the holder.
            imageLoader?.load(captured.pageId, WeakReference(callback))

            val layoutParams = imageView.layoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Captured images fill the page and, unlike placeholders, ignore taps.
            imageView.setOnClickListener(null)

            placeholderTextView.setVisible(false)
            nameTextView.text = captured.name
            nameTextView.setVisible(true)
        }

        private fun setupAddPages(title: String) {
            imageView.setImageResource(R.drawable.uic_page_placeholder)
            val layoutParams = imageView.layoutParams
            layoutParams.width = imageView.resources.getDimensionPixelSize(R.dimen.uic_page_placeholder_width)
            layoutParams.height = imageView.resources.getDimensionPixelSize(R.dimen.uic_page_placeholder_height)
            imageView.setOnClickListener(imageClickListener)

            nameTextView.setVisible(false)
            placeholderTextView.text = title
            placeholderTextView.setVisible(true)
        }


        /**
         * Same layout as setupAddPages; only the source of the placeholder text differs.
         */
        private fun setupNotCaptured(captured: PageViewModel.NotCaptured) {
            imageView.setImageResource(R.drawable.uic_page_placeholder)
            val layoutParams = imageView.layoutParams
            layoutParams.width = imageView.resources.getDimensionPixelSize(R.dimen.uic_page_placeholder_width)
            layoutParams.height = imageView.resources.getDimensionPixelSize(R.dimen.uic_page_placeholder_height)
            imageView.setOnClickListener(imageClickListener)

            nameTextView.setVisible(false)
            placeholderTextView.text = captured.placeholder
            placeholderTextView.setVisible(true)
        }

        fun bind(newPageViewModel: PageViewModel) {
            // Stored before setup so load callbacks arriving later can check they still match this
            // model.
            this.pageViewModel = newPageViewModel

            when (newPageViewModel) {
                is PageViewModel.Captured -> setupCaptured(newPageViewModel)
                is PageViewModel.NotCaptured -> setupNotCaptured(newPageViewModel)
                is PageViewModel.AddPages -> setupAddPages(newPageViewModel.title)
            }
        }

        override fun onPageSelectionChanged() {
            // The handler is null while the view is detached, so zoom is then discarded
            // immediately instead of after the delay.
            val handler = imageView.handler
            if (handler === null) {
                imageView.discardZoom()
            } else {
                handler.postDelayed({
                            imageView.discardZoom()
                        },
                        DISCARD_IMAGE_ANIMATION_DELAY
                )
            }
        }

        fun unbind() {
            // Clearing the model turns any pending load callback for this holder into a no-op.
            imageView.setImageBitmap(null)
            pageViewModel = null
        }

        private val callback = object : ImageLoader.Callback {
            override fun onLoadFailed(pageId: String) {
                // A result is applied only if the holder still shows a Captured model with the
                // same id; a holder rebound from page a to page b ignores a late result for a.
                val capturedViewModel = pageViewModel as? PageViewModel.Captured
                if (capturedViewModel != null && pageId == capturedViewModel.pageId) {
                    imageView.setImageResource(R.drawable.uic_dead_page)
                    // Null settings or a null message leave the placeholder text empty.
                    placeholderTextView.text = xmlUISettings?.multiPageImage?.editorPageDeleted
                    placeholderTextView.setVisible(true)
                }
            }

            override fun onLoaded(pageId: String, image: Bitmap) {
                val capturedViewModel = pageViewModel as? PageViewModel.Captured
                if (capturedViewModel != null && pageId == capturedViewModel.pageId) {
                    imageView.setImageBitmap(image)
                }
            }
        }
    }

    /**
     * Lets the adapter reach its holders' selection handling through selectionListenerList.
     */
    private interface PageSelectionChangedListener {
        fun onPageSelectionChanged()
    }
}
