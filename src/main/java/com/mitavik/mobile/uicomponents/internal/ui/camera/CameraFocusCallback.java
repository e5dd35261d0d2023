package com.mitavik.mobile.uicomponents.internal.ui.camera;

/**
 * Receives the outcome of a single auto-focus attempt.
 */
public interface CameraFocusCallback {
	/**
	 * Notifies that the auto focus is success or failure

	 * @param isSuccess true if auto focus is success, otherwise false.
	 */
	void onAutoFocus(boolean isSuccess);
}
