package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/**
 * Stores CaptureMode and the id of the page to start the editor with.
 */
internal class CaptureModeHolder(
        var mode: CaptureMode = CaptureMode(
            CaptureLimit.NoLimit,
            SessionLimit.Free,
            false
        ),
        var startAsEditorPageId: String?
)
