package com.mitavik.mobile.rtr;

/**
 * Warnings a capture service reports with a frame.
 */
public enum Warning {
	ProbablyLowQualityImage
}
