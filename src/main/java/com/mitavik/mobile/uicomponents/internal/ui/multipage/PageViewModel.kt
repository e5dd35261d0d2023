package com.mitavik.mobile.uicomponents.internal.ui.multipage

/**
 * One item of the page viewer: a captured page, a placeholder for a page still to capture, or the
 * tile that adds more pages.
 */
internal sealed class PageViewModel {
    data class Captured(val pageId: String, val name: String?) : PageViewModel()

    data class NotCaptured(val placeholder: String) : PageViewModel()

    data class AddPages(val title: String) : PageViewModel()
}
