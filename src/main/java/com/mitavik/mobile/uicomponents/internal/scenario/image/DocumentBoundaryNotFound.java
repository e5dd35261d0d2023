package com.mitavik.mobile.uicomponents.internal.scenario.image;

/**
 * Event emitted when no document boundary is found.
 */
public final class DocumentBoundaryNotFound extends ImageCaptureEvent
{
	/**
	 * The only instance, because the constructor is private, so it can be compared by identity.
	 */
	public static final DocumentBoundaryNotFound INSTANCE = new DocumentBoundaryNotFound();

	private DocumentBoundaryNotFound()
	{
		super();
	}
}
