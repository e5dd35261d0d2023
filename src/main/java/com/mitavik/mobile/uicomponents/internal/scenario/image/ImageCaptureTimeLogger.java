/*
 * Logs elapsed milliseconds from the start of auto capture to the end of auto or manual capture,
 * only while Logger reports logging enabled. onAutoCaptureStarted records the start time; both
 * finishing methods log the difference from it.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image;

import com.mitavik.mobile.uicomponents.internal.utils.Logger;

/**
 * Helper class to log the time elapsed since auto capture started.
 */
public final class ImageCaptureTimeLogger
{
	private static final String TAG = "ImageCaptureTimeLogger";
	/**
	 * Volatile so a start time written on one thread is seen by a finishing call on another.
	 */
	private static volatile long autoCaptureStarted;
	public static final ImageCaptureTimeLogger INSTANCE = new ImageCaptureTimeLogger();

	private ImageCaptureTimeLogger()
	{
	}

	private final long getCaptureTime()
	{
		return System.currentTimeMillis() - autoCaptureStarted;
	}

	public final void onAutoCaptureFinished()
	{
		if(!Logger.isLogEnabled())
			return;
		Logger.d(TAG, "auto finished: " + getCaptureTime());
	}

	public final void onAutoCaptureStarted()
	{
		if(!Logger.isLogEnabled())
			return;
		autoCaptureStarted = System.currentTimeMillis();
	}

	public final void onImageProcessed()
	{
		if(!Logger.isLogEnabled())
			return;
		Logger.d(TAG, "manual finished(or gallery): " + getCaptureTime());
	}
}
