/*
 * Pairs a captured bitmap with its orientation value; the constructor sets both, and the getters
 * expose them.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class PhotoCaptureResult {

	private Bitmap bitmap;
	private int orientation;

	public PhotoCaptureResult(@NonNull Bitmap bitmap, int orientation) {
		this.bitmap = bitmap;
		this.orientation = orientation;
	}

	public @NonNull Bitmap getBitmap() {
		return bitmap;
	}

	public int getOrientation() {
		return orientation;
	}
}
