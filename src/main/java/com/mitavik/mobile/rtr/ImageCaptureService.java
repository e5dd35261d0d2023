package com.mitavik.mobile.rtr;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Image capture service: each worker takes the latest frame, looks for the document boundary in it
 * with the imaging core and reports the status; once the boundary stays in place on two frames in a
 * row, the frame itself is handed out as the result.
 */
final class ImageCaptureService extends CaptureService implements IImageCaptureService {
	/** Largest corner shift, as a part of the frame's longer side, that still counts as in place. */
	private static final float STABLE_SHIFT = 0.03f;

	private final IImageCaptureService.Callback imageCallback;
	private Point[] lastBoundary;

	ImageCaptureService(Context context, EngineImpl engine, IImageCaptureService.Callback callback) {
		super(context, engine, callback);
		this.imageCallback = callback;
	}

	/**
	 * Quality blocks as the native quality assessment gives them.
	 */
	static final class Status {
		Block[] Blocks;
	}

	static final class Block {
		int Type;
		Rect Rect;
		int Quality;
	}

	static QualityAssessmentForOcrBlock[] toExternal(Block[] blocks) {
		if (blocks == null) {
			return new QualityAssessmentForOcrBlock[0];
		}
		QualityAssessmentForOcrBlock[] result = new QualityAssessmentForOcrBlock[blocks.length];
		for (int i = 0; i < blocks.length; i++) {
			result[i] = new QualityAssessmentForOcrBlock(blocks[i].Type, blocks[i].Rect, blocks[i].Quality);
		}
		return result;
	}

	@Override
	protected void doBeforeStart() {
		super.doBeforeStart();
		doInvalidate();
	}

	@Override
	protected synchronized void doInvalidate() {
		lastBoundary = null;
	}

	@Override
	protected Worker doCreateWorker(int i) {
		return new ImageWorker(i);
	}

	/**
	 * Returns true when the boundary is close to the one of the previous frame, and keeps it.
	 */
	private synchronized boolean isStable(Point[] boundary) {
		Point[] previous = lastBoundary;
		lastBoundary = boundary;
		if (boundary == null || previous == null) {
			return false;
		}
		float tolerance = Math.max(width, height) * STABLE_SHIFT;
		for (int i = 0; i < boundary.length; i++) {
			if (Math.abs(boundary[i].x - previous[i].x) > tolerance
					|| Math.abs(boundary[i].y - previous[i].y) > tolerance) {
				return false;
			}
		}
		return true;
	}

	private final class ImageWorker extends Worker {
		ImageWorker(int index) {
			super(index);
		}

		/**
		 * The frame buffer keeps a backing array, which the frame queues are keyed by.
		 */
		@Override
		protected ByteBuffer allocateNewImageBuffer(int width, int height) {
			return ByteBuffer.wrap(new byte[width * height + ((width + 1) / 2) * 2 * ((height + 1) / 2)]);
		}

		@Override
		protected void doWork() {
			try {
				while (!isInterrupted()) {
					ByteBuffer frame = getNextBuffer(true);
					checkIsInterrupted();
					saveImageBufferNV21(width, height, orientation, areaOfInterest, frame);
					processFrame(frame);
				}
			} catch (InterruptedException e) {
				// Stopped.
			}
		}

		private void processFrame(ByteBuffer frame) {
			ByteBuffer image = ByteBuffer.allocateDirect(frame.capacity());
			image.put(frame.array(), 0, frame.capacity());
			image.rewind();

			Point[] boundary;
			IImagingCoreAPI api = getEngine().createImagingCoreAPI();
			try (IImagingCoreAPI.Image loaded = api.loadImage(image, width, height, width)) {
				IImagingCoreAPI.DetectDocumentBoundaryOperation operation =
						api.createDetectDocumentBoundaryOperation();
				operation.apply(loaded);
				boundary = operation.DocumentBoundary;
			} finally {
				api.close();
			}
			attachDebugInfo(boundary != null ? "boundary found" : "");

			final IImageCaptureService.Status status = new IImageCaptureService.Status(boundary);
			final Result result = isStable(boundary)
					? new Result(image, width, height, boundary, 0, 0)
					: null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					imageCallback.onFrameProcessed(status, result);
				}
			});
		}
	}
}
