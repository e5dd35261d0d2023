/*
 * Immutable bundle of the texts shown on the capture screens, grouped into camera permission
 * texts, single-image tips, and multi-page crop and editor texts. Plain strings are already
 * resolved. Fields marked @StringRes or @PluralsRes hold resource ids, so that counts and indexes
 * can be filled in when the text is shown, and for plurals the grammatical form can follow the
 * number.
 */
package com.mitavik.mobile.uicomponents.internal

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/**
 * Texts of the capture view, read from its XML attributes or the library defaults (see
 * loadXmlUISettings). Format and plural texts are kept as resource ids.
 */
data class XmlUISettings(
    val camera: Camera,
    val image: Image,
    val multiPageImage: MultiPageImage
) {
    /**
     * CaptureView uses these for the need-permission message and for both permission dialogs; each
     * dialog has a title, a message and two button labels.
     */
    data class Camera(
        val needPermissionTipTitle: String,
        val needPermissionTipMessage: String,
        val dialogPermissionRationalePositiveButton: String,
        val dialogPermissionRationaleNegativeButton: String,
        val dialogPermissionRationaleTitle: String,
        val dialogPermissionRationaleMessage: String,
        val dialogPermissionSettingsPositiveButton: String,
        val dialogPermissionSettingsNegativeButton: String,
        val dialogPermissionSettingsTitle: String,
        val dialogPermissionSettingsMessage: String
    )

    data class Image(
        val lookingForDocumentTip: String,
        val moveCloserTip: String,
        val dontMoveTip: String
    )

    /**
     * Crop screen, camera page counter and editor texts. Both page counter fields are ids, one for
     * a format string and one for a plural resource, rather than text.
     */
    data class MultiPageImage(
        val cropScreenTitle: String,
        val cropAutoCropButton: String,
        val cropCancelButton: String,
        val cropAcceptButton: String,
        @StringRes val cameraNumberOfCapturedPagesFixedCount: Int,
        @PluralsRes val cameraNumberOfCapturedPages: Int,
        val editorAddPageButton: String,
        val editorNextDocumentButton: String,
        val editorDoneButton: String,
        @StringRes val editorCurrentDocumentIndexRes: Int,
        val editorDeleteAllWarningTitle: String,
        val editorDeleteAllWarningMessage: String,
        val editorDeleteAllWarningPositiveButton: String,
        val editorDeleteAllWarningNegativeButton: String,
        val editorDeletePageWarningTitle: String,
        val editorDeletePageWarningMessage: String,
        val editorDeletePageWarningPositiveButton: String,
        val editorDeletePageWarningNegativeButton: String,
        val editorErrorTitle: String,
        val editorErrorButton: String,
        val editorAddMorePages: String,
        val editorRetake: String,
        val editorDeletePage: String,
        val editorDeleteAll: String,
        val editorPageDeleted: String,
        val previewTitle: String
    )
}
