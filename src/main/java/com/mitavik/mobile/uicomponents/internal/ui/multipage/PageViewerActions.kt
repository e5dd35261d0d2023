/*
 * Groups the close and done callbacks so they can be passed together as one value.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

internal class PageViewerActions(
    val onCloseCallback: () -> Unit,
    val onDoneCallback: () -> Unit
)
