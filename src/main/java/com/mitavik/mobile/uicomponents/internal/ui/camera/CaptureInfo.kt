/*
 * Pairs captured bytes with an orientation, both exposed as plain Java fields.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

import kotlin.jvm.JvmField

internal class CaptureInfo(
    @JvmField val orientation: Int,
    @JvmField val data: ByteArray
)
