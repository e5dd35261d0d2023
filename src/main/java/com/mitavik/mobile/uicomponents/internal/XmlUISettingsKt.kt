/*
 * Builds the text and resource-id settings for the capture screens from a view's XML attributes,
 * falling back to the library's own resources for anything the layout leaves unset. The single
 * function obtains the CaptureView styled attributes once and reads them through two small lookup
 * lambdas. String settings are resolved to text right away, while three settings keep only a
 * resource id. The resulting XmlUISettings groups the values into Camera, Image and MultiPageImage
 * sections. The TypedArray is recycled in a finally block once every value has been read.
 */
package com.mitavik.mobile.uicomponents.internal

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import com.mitavik.mobile.uicomponents.R

/**
 * Lint's Recycle check flags obtainStyledAttributes results that it can't see being recycled; here
 * recycling happens through a nullable reference in the finally block at the end.
 */
@SuppressLint("Recycle")
internal fun loadXmlUISettings(context: Context, attrs: AttributeSet?): XmlUISettings {
    // When attrs is null, for example when the view is built in code rather than inflated,
    // attributes stays null. Every lookup below then returns its default, so the function still
    // yields a complete XmlUISettings. When attrs is present, it is resolved against the
    // CaptureView styleable, so only attributes declared there can be read.
    val attributes = attrs?.let { context.obtainStyledAttributes(it, R.styleable.CaptureView) }
    // TypedArray.getString returns null when the layout did not set the attribute, and the elvis
    // operator then loads the default string from the context. For example, if a layout sets
    // camera_need_permission_tip_title to "Allow camera", needPermissionTipTitle becomes "Allow
    // camera"; if it leaves it out, the text of uic_camera_need_permission_tip_title is used. A
    // missing default id makes context.getString throw, and the finally block still runs.
    val getStringFromAttrOrDefault = { attr: Int, defaultStringId: Int ->
        attributes?.getString(attr) ?: context.getString(defaultStringId)
    }
    // Returns a resource id rather than text: getResourceId gives back referenceId when the
    // attribute is absent or not a resource reference, and the elvis covers a null TypedArray.
    // Three fields use this path, and one of their defaults is a plurals resource, which needs a
    // quantity before it becomes text. Both lambdas capture attributes, so they are only valid
    // until the finally block recycles it.
    val getReferenceAttrOrDefault = { attr: Int, referenceId: Int ->
        attributes?.getResourceId(attr, referenceId) ?: referenceId
    }
    // Every lookup runs while the constructor arguments are evaluated inside this try, before the
    // finally block recycles the TypedArray. Moving any lookup after the try, or storing a lambda
    // for later use, would read from a recycled array.
    try {
        // The constructor arguments are evaluated top to bottom: the camera permission texts, then
        // the image tips, then the multi-page crop, editor and preview texts. The string values
        // are already plain String objects and the reference values are plain Ints, so the
        // returned object holds no link to the TypedArray after it is recycled.
        return XmlUISettings(
            XmlUISettings.Camera(
                needPermissionTipTitle = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_need_permission_tip_title,
                    R.string.uic_camera_need_permission_tip_title
                ),
                needPermissionTipMessage = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_need_permission_tip_message,
                    R.string.uic_camera_need_permission_tip_message
                ),
                dialogPermissionRationalePositiveButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_dialog_permission_rationale_positive_button,
                    R.string.uic_camera_dialog_permission_rationale_positive_button
                ),
                dialogPermissionRationaleNegativeButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_dialog_permission_rationale_negative_button,
                    R.string.uic_camera_dialog_permission_rationale_negative_button
                ),
                dialogPermissionRationaleTitle = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_dialog_permission_rationale_title,
                    R.string.uic_camera_dialog_permission_rationale_title
                ),
                dialogPermissionRationaleMessage = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_dialog_permission_rationale_message,
                    R.string.uic_camera_dialog_permission_rationale_message
                ),
                dialogPermissionSettingsPositiveButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_dialog_permission_settings_positive_button,
                    R.string.uic_camera_dialog_permission_settings_positive_button
                ),
                dialogPermissionSettingsNegativeButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_dialog_permission_settings_negative_button,
                    R.string.uic_camera_dialog_permission_settings_negative_button
                ),
                dialogPermissionSettingsTitle = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_dialog_permission_settings_title,
                    R.string.uic_camera_dialog_permission_settings_title
                ),
                dialogPermissionSettingsMessage = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_camera_dialog_permission_settings_message,
                    R.string.uic_camera_dialog_permission_settings_message
                )
            ),
            XmlUISettings.Image(
                lookingForDocumentTip = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_ics_looking_for_document_tip,
                    R.string.uic_ics_looking_for_document_tip
                ),
                moveCloserTip = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_ics_move_closer_tip,
                    R.string.uic_ics_move_closer_tip
                ),
                dontMoveTip = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_ics_dont_move_tip,
                    R.string.uic_ics_dont_move_tip
                )
            ),
            XmlUISettings.MultiPageImage(
                cropScreenTitle = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_crop_screen_title,
                    R.string.uic_mpics_crop_edit
                ),
                cropAutoCropButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_crop_auto_crop_button,
                    R.string.uic_mpics_crop_auto
                ),
                cropCancelButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_crop_cancel_button,
                    R.string.uic_mpics_crop_cancel
                ),
                cropAcceptButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_crop_accept_button,
                    R.string.uic_mpics_crop_accept
                ),
                cameraNumberOfCapturedPagesFixedCount = getReferenceAttrOrDefault(
                    R.styleable.CaptureView_mpics_camera_number_of_captured_pages_fixed_count,
                    R.string.uic_mpics_camera_number_of_captured_pages_fixed_count
                ),
                cameraNumberOfCapturedPages = getReferenceAttrOrDefault(
                    R.styleable.CaptureView_mpics_camera_number_of_captured_pages,
                    R.plurals.uic_mpics_camera_number_of_captured_pages
                ),
                editorAddPageButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_add_page_button,
                    R.string.uic_mpics_editor_add_page_button
                ),
                editorNextDocumentButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_next_document_button,
                    R.string.uic_mpics_editor_next_document_button
                ),
                editorDoneButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_done_button,
                    R.string.uic_mpics_editor_done_button
                ),
                editorCurrentDocumentIndexRes = getReferenceAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_current_document_index,
                    R.string.uic_mpics_editor_current_document_index
                ),
                editorDeleteAllWarningTitle = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_all_warning_title,
                    R.string.uic_mpics_editor_delete_all_warning_title
                ),
                editorDeleteAllWarningMessage = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_all_warning_message,
                    R.string.uic_mpics_editor_delete_all_warning_message
                ),
                editorDeleteAllWarningPositiveButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_all_warning_positive_button,
                    R.string.uic_mpics_editor_delete_all_warning_positive_button
                ),
                editorDeleteAllWarningNegativeButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_all_warning_negative_button,
                    R.string.uic_mpics_editor_delete_all_warning_negative_button
                ),
                editorDeletePageWarningTitle = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_page_warning_title,
                    R.string.uic_mpics_editor_delete_page_warning_title
                ),
                editorDeletePageWarningMessage = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_page_warning_message,
                    R.string.uic_mpics_editor_delete_page_warning_message
                ),
                editorDeletePageWarningPositiveButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_page_warning_positive_button,
                    R.string.uic_mpics_editor_delete_page_warning_positive_button
                ),
                editorDeletePageWarningNegativeButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_page_warning_negative_button,
                    R.string.uic_mpics_editor_delete_page_warning_negative_button
                ),
                editorErrorTitle = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_error_title,
                    R.string.uic_mpics_editor_error_title
                ),
                editorErrorButton = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_error_button,
                    R.string.uic_mpics_editor_error_button
                ),
                editorAddMorePages = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_add_more_pages,
                    R.string.uic_mpics_editor_add_more_pages
                ),
                editorRetake = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_retake,
                    R.string.uic_mpics_editor_retake
                ),
                editorDeletePage = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_page,
                    R.string.uic_mpics_editor_delete_page
                ),
                editorDeleteAll = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_delete_all,
                    R.string.uic_mpics_editor_delete_all
                ),
                editorPageDeleted = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_editor_page_deleted,
                    R.string.uic_mpics_editor_page_deleted
                ),
                previewTitle = getStringFromAttrOrDefault(
                    R.styleable.CaptureView_mpics_preview_title,
                    R.string.uic_mpics_preview_title
                )
            )
        )
    } finally {
        // This runs after the return value has been built, and also when a lookup throws, so an
        // obtained TypedArray is recycled on both paths. The safe call makes it a no-op when attrs
        // was null and no array was obtained.
        attributes?.recycle()
    }
}
