/*
 * Pairs a multi-page capture scenario's UI settings with its capture settings in one immutable
 * value, set once by the constructor and read back through two getters.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage;

import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario;

import org.jetbrains.annotations.Nullable;

public final class PageSettingsHolder {
    @Nullable
    private final MultiPageImageCaptureScenario.UISettings uiSettings;
    @Nullable
    private final MultiPageImageCaptureScenario.CaptureSettings captureSettings;

    /**
     * Either argument may be null; the matching getter then returns null, so callers must check
     * each one separately.
     */
    public PageSettingsHolder(@Nullable MultiPageImageCaptureScenario.UISettings uiSettings,
                              @Nullable MultiPageImageCaptureScenario.CaptureSettings captureSettings) {
        this.uiSettings = uiSettings;
        this.captureSettings = captureSettings;
    }

    @Nullable
    public final MultiPageImageCaptureScenario.CaptureSettings getCaptureSettings() {
        return captureSettings;
    }

    @Nullable
    public final MultiPageImageCaptureScenario.UISettings getUiSettings() {
        return uiSettings;
    }
}
