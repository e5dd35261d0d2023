package com.mitavik.mobile.uicomponents.internal.utils

/**
 * A point whose coordinates cannot change, unlike android.graphics.Point.
 */
internal data class ImmutablePoint(val x: Int, val y: Int)
