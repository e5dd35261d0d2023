package com.mitavik.mobile.uicomponents.internal.ui.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * Headless fragment that opens the system gallery for one image. The picked uri goes to the
 * listener, or is kept until one is set when the result comes while none is.
 */
internal class SystemGalleryFragment : Fragment() {
    private var listener: WeakReference<(Uri) -> Unit>? = null
    private var pendingImageUri: Uri? = null

    fun setListener(listener: WeakReference<(Uri) -> Unit>) {
        this.listener = listener
    }

    fun getPendingImageUri(): Uri? = pendingImageUri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE) return
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            return
        }
        val currentListener = listener?.get()
        if (currentListener != null) {
            currentListener(uri)
        } else {
            pendingImageUri = uri
        }
    }

    companion object {
        private const val REQUEST_CODE = 0x6A11

        fun newInstance() = SystemGalleryFragment()
    }
}
