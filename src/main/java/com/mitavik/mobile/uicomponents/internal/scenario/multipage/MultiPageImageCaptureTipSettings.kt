/*
 * Supplies the hint texts shown while the page at index is captured. The auto-capture-started tip
 * comes from the scenario's UISettings for that index and falls back to the XML image settings
 * when that lookup returns null. The other two tips always come from the XML image settings.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTipSettings
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

internal class MultiPageImageCaptureTipSettings(
    private val index: Int,
    private val uiSettings: MultiPageImageCaptureScenario.UISettings,
    private val xmlUISettings: XmlUISettings
) : ImageCaptureTipSettings {

    override fun getAcceptableConditionTip(): String {
        return xmlUISettings.image.dontMoveTip
    }

    /**
     * The index is passed through, so each page can get its own looking-for-page text.
     */
    override fun getAutoCaptureStartedTip(): String {
        return uiSettings.getString(
            MultiPageImageCaptureScenario.ResourceType.LOOKING_FOR_PAGE_TIP,
            index
        ) ?: xmlUISettings.image.lookingForDocumentTip
    }

    override fun getNotAcceptableConditionTip(): String {
        return xmlUISettings.image.moveCloserTip
    }
}
