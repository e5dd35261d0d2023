/*
 * Converts Android Point and Size to ImmutablePoint and ImmutableSize and back by copying their
 * integer fields.
 */
package com.mitavik.mobile.uicomponents.internal.utils

import android.graphics.Point
import android.util.Size

internal fun Point.toImmutablePoint() = ImmutablePoint(x, y)

internal fun Size.toImmutableSize() = ImmutableSize(width, height)

internal fun ImmutablePoint.toPoint() = Point(x, y)

internal fun ImmutableSize.toSize() = Size(width, height)
