/*
 * Converts document outlines between Android Point arrays and immutable point lists, and builds
 * the outline that covers a whole frame.
 */
@file:JvmName("DocumentBoundaryDataKt")

package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Point

import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import com.mitavik.mobile.uicomponents.internal.utils.toImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.toPoint

internal typealias DocumentBoundary = List<ImmutablePoint>

internal fun Array<Point>.toDocumentBoundary(): DocumentBoundary =
    map { it.toImmutablePoint() }

/**
 * Corners run from (0, last row) to the origin, then across, then down; a 100x50 frame gives
 * (0,49), (0,0), (99,0), (99,49).
 */
internal fun ImmutableSize.toFullDocumentBoundary(): List<ImmutablePoint> =
    listOf(
        ImmutablePoint(0, height -1),
        ImmutablePoint(0,0),
        ImmutablePoint(width-1,0),
        ImmutablePoint(width-1,height-1),
    )

internal fun DocumentBoundary.toPointArray(): Array<Point> =
    map { it.toPoint() }.toTypedArray()
