package com.mitavik.mobile.rtr;

import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Service that looks for a document in the video frames and hands out a frame where one is found.
 */
public interface IImageCaptureService extends IRecognitionService {
	interface Callback extends IRecognitionService.Callback {
		/**
		 * Called on the main thread for every processed frame; result is null while no document is
		 * found.
		 */
		void onFrameProcessed(Status status, Result result);
	}

	final class Status {
		/** Corners of the document in the frame, or null when none is found. */
		public final Point[] DocumentBoundary;

		public Status(Point[] documentBoundary) {
			DocumentBoundary = documentBoundary;
		}
	}

	final class Result {
		/** The frame (NV21, row stride = ImageWidth) in a direct buffer. */
		public final ByteBuffer ImageBuffer;
		public final int ImageWidth;
		public final int ImageHeight;
		public final Point[] DocumentBoundary;
		public final float DocumentWidth;
		public final float DocumentHeight;

		public Result(ByteBuffer imageBuffer, int imageWidth, int imageHeight, Point[] documentBoundary,
				float documentWidth, float documentHeight) {
			ImageBuffer = imageBuffer;
			ImageWidth = imageWidth;
			ImageHeight = imageHeight;
			DocumentBoundary = documentBoundary;
			DocumentWidth = documentWidth;
			DocumentHeight = documentHeight;
		}
	}

	final class QualityAssessmentForOcrBlock {
		/** Block type as the engine reports it: 0 for text. */
		public final int Type;
		public final Rect Rect;
		public final int Quality;

		public QualityAssessmentForOcrBlock(int type, Rect rect, int quality) {
			this.Type = type;
			this.Rect = rect;
			this.Quality = quality;
		}
	}
}
