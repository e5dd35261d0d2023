package com.mitavik.mobile.uicomponents.internal.scenario.image;

import androidx.annotation.Nullable;

/**
 * Tips shown while capturing; null keeps the capture view's own tip.
 */
public interface ImageCaptureTipSettings {
    @Nullable
    String getAutoCaptureStartedTip();

    @Nullable
    String getAcceptableConditionTip();

    @Nullable
    String getNotAcceptableConditionTip();
}
