/*
 * Opens the system gallery through a SystemGalleryFragment kept in the FragmentManager under a
 * fixed tag, and forwards the picked Uri to the listener. The tag lets a new opener find a
 * fragment that survived recreation. On creation the opener either delivers and removes a result
 * that fragment already holds, or registers its callback again. The fragment is only given a
 * WeakReference to that callback.
 */
package com.mitavik.mobile.uicomponents.internal.ui.gallery

import android.net.Uri

import androidx.fragment.app.FragmentManager

import java.lang.ref.WeakReference

internal class SystemGalleryOpener(
    private val fragmentManager: FragmentManager,
    private val onImagePickedListener: (Uri) -> Unit
) {

    companion object {
        private const val FRAGMENT_TAG = "SYSTEM_GALLERY_FRAGMENT_TAG"
    }

    /**
     * Kept in a field so the callback object lives as long as the opener; a reference created
     * inline would be held only weakly.
     */
    private val onImagePickedCallback = ::onImagePicked

    init {
        // Reattach to a gallery fragment that survived recreation, or deliver its pending result
        val systemGalleryFragment = fragmentManager
            .findFragmentByTag(FRAGMENT_TAG) as? SystemGalleryFragment
        if (systemGalleryFragment != null) {
            val pendingImageUri = systemGalleryFragment.getPendingImageUri()
            if (pendingImageUri != null) {
                // The finished fragment is removed before the result is delivered.
                closeFragment()
                onImagePickedListener(pendingImageUri)
            } else {
                systemGalleryFragment.setListener(WeakReference(onImagePickedCallback))
            }
        }
    }

    private fun closeFragment() {
        fragmentManager.findFragmentByTag(FRAGMENT_TAG)?.let { systemGalleryFragment ->
            fragmentManager.beginTransaction()
                .remove(systemGalleryFragment)
                .commit()
        }
    }

    private fun onImagePicked(imageUri: Uri) {
        onImagePickedListener(imageUri)
        // The listener runs first, then the fragment is removed with an asynchronous commit.
        closeFragment()
    }

    fun openGalleryForImage() {
        // Only one gallery fragment exists at a time, so repeated calls are ignored.
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null) return
        val systemGalleryFragment = SystemGalleryFragment.newInstance()
        systemGalleryFragment.setListener(WeakReference(onImagePickedCallback))
        // commitNow adds the fragment at once, so the tag check above sees it on the next call.
        fragmentManager.beginTransaction()
            .add(systemGalleryFragment, FRAGMENT_TAG)
            .commitNow()
    }

}
