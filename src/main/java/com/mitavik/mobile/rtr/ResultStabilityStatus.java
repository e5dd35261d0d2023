package com.mitavik.mobile.rtr;

/**
 * How stable a recognition result is over the frames seen so far.
 */
public enum ResultStabilityStatus {
	NotReady, Tentative, Available, TentativelyStable, Stable
}
