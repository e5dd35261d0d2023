package com.mitavik.mobile.rtr;

import android.graphics.Rect;

/**
 * Common interface of the capture services: frames of the given size and orientation are
 * processed on worker threads between start and stop.
 */
public interface IRecognitionService {
	interface Callback {
		void onError(Exception exception);

		/**
		 * Asks for the latest video frame (NV21) to be written into the buffer and passed back
		 * through submitRequestedFrame.
		 */
		void onRequestLatestFrame(byte[] buffer);
	}

	interface ExtendedSettings {
		void setNamedProperty(String name, Object value);
	}

	void start(int width, int height, int orientation, Rect areaOfInterest);

	void stop();

	void submitRequestedFrame(byte[] frame);

	/**
	 * Passes a YUV_420_888 camera image, for cameras that deliver images rather than buffers.
	 */
	void submitFrame(android.media.Image image);

	void setAreaOfInterest(Rect areaOfInterest);

	void setProcessingThreadsCount(int threadsCount);

	int getProcessingThreadsCount();

	void setDebugLog(DebugLog log);

	ExtendedSettings getExtendedSettings();
}
