package com.mitavik.mobile.rtr;

import android.graphics.Rect;

/**
 * Receives the frames and debug information of a capture series.
 */
public interface DebugLog {
	void onAttachDebugInfo(String imageId, String debugInfo);

	String onSaveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest, byte[] buffer,
			int length);

	void onBeginSeries();

	void onEndSeries();
}
