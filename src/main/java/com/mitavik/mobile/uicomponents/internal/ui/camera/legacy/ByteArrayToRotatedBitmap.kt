/*
 * Decodes encoded image bytes into an ARGB_8888 Bitmap, returning null when BitmapFactory cannot
 * decode them.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun getBitmapFromByteArray(data: ByteArray): Bitmap? {
    val bitmapOptions = BitmapFactory.Options()
    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
    return BitmapFactory.decodeByteArray(data, 0, data.size, bitmapOptions)
}
