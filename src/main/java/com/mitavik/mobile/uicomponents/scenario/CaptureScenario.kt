package com.mitavik.mobile.uicomponents.scenario

/**
 * What a CaptureView captures; set with CaptureView.setCaptureScenario.
 */
interface CaptureScenario
