/*
 * Capture page limit: unbounded, or a fixed count of pages.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

internal sealed class CaptureLimit {
    object NoLimit : CaptureLimit()

    class Fixed(
        val pageCount: Int
    ) : CaptureLimit()
}
