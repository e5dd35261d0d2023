package com.mitavik.mobile.uicomponents.internal.utils

/**
 * A size whose sides cannot change.
 */
internal data class ImmutableSize(val width: Int, val height: Int)
