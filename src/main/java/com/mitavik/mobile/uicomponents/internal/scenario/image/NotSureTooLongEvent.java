package com.mitavik.mobile.uicomponents.internal.scenario.image;

/**
 * Image capture event signalling that the capture stayed unsure for too long.
 */
public final class NotSureTooLongEvent extends ImageCaptureEvent
{
	/**
	 * The only instance, because the constructor is private, so it can be compared by identity.
	 */
	public static final NotSureTooLongEvent INSTANCE = new NotSureTooLongEvent();

	private NotSureTooLongEvent()
	{
		super();
	}
}
