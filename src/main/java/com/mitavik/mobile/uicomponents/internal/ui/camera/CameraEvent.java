/*
 * Holds int constants identifying camera events: taking, storing and stored pictures, errors and
 * capture results. The private constructor leaves INSTANCE as the only object.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera;

public final class CameraEvent {
	public static final int MSG_TAKE_PICTURE = -1426006272;
	public static final int MSG_PICTURE_STORE = -791613427;

	public static final int MSG_PICTURE_STORED = -1412567296;
	public static final int MSG_ERROR = -1160712179;
	public static final int MSG_CAPTURE_RESULT = -1143079216;

	public static final CameraEvent INSTANCE = new CameraEvent();

	private CameraEvent() {
	}
}
