package com.mitavik.mobile.uicomponents.internal.scenario.image;

/**
 * Image capture event requesting an autofocus action.
 */
public final class RequestAutoFocusEvent extends ImageCaptureEvent
{
	/**
	 * The only instance, because the constructor is private, so it can be compared by identity.
	 */
	public static final RequestAutoFocusEvent INSTANCE = new RequestAutoFocusEvent();

	private RequestAutoFocusEvent()
	{
		super();
	}
}
