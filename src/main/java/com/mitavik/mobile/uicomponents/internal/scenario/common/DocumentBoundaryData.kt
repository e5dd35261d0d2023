/*
 * Pairs a document outline with the frame size its points refer to, and compares pairs by value.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.common

import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

internal class DocumentBoundaryData(val documentBoundary: DocumentBoundary, val size: ImmutableSize) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DocumentBoundaryData

        // List equality is element by element, so the same corners in a different order are not
        // equal.
        if (documentBoundary != other.documentBoundary) return false
        if (size != other.size) return false

        return true
    }

    override fun hashCode(): Int {
        return documentBoundary.hashCode() * 31 + size.hashCode()
    }
}
