/*
 * Recycles page views for a ViewPager so pages reuse holders instead of rebuilding views.
 * instantiateItem takes a holder from the free queue, or creates one through onCreateViewHolder
 * only when the queue is empty, then adds its view to the container and binds it. destroyItem
 * detaches the view, unbinds the holder and puts it back in the queue. Subclasses supply the
 * create, bind and unbind steps.
 */
package com.mitavik.mobile.uicomponents.internal.ui.recycler_pager_adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import java.util.LinkedList
import java.util.Queue

abstract class RecyclerPagerAdapter<ViewType : View, ViewHolderType : RecyclerPagerAdapter.ViewHolder<ViewType>> : PagerAdapter() {

    /**
     * Holders released by destroyItem wait here and are reused first-in, first-out by
     * instantiateItem.
     */
    private val freeItems: Queue<ViewHolderType> = LinkedList()

    abstract fun onCreateViewHolder(parent: ViewGroup): ViewHolderType

    abstract fun onBindViewHolder(viewHolder: ViewHolderType, position: Int)

    abstract fun onUnbindViewHolder(viewHolder: ViewHolderType, position: Int)

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        @Suppress("UNCHECKED_CAST")
        val holder = item as ViewHolderType
        container.removeView(holder.itemView)
        onUnbindViewHolder(holder, position)
        freeItems.add(holder)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // poll returns null on an empty queue, so a new holder is created only when none is free.
        val holder = freeItems.poll() ?: onCreateViewHolder(container)
        container.addView(holder.itemView)
        onBindViewHolder(holder, position)
        return holder
    }

    /**
     * Compares by reference; the item must be a ViewHolder, or the cast throws.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = (item as ViewHolder<*>).itemView === view

    abstract class ViewHolder<out ViewType: View>(val itemView: ViewType)
}
