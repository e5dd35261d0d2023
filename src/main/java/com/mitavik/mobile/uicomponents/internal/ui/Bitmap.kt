package com.mitavik.mobile.uicomponents.internal.ui

import android.graphics.Bitmap
import android.util.Size
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

internal val Bitmap.size: Size
    get() = Size(width, height)

internal val Bitmap.immutableSize: ImmutableSize
    get() = ImmutableSize(width, height)
