/*
 * Receives the non-null result of a photo capture: a bitmap plus its orientation.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera;

import org.jetbrains.annotations.NotNull;

public interface CameraPicturesTakenCallback {
	void onPicturesTaken(@NotNull PhotoCaptureResult result);
}
