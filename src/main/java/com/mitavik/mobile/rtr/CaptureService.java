package com.mitavik.mobile.rtr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

/**
 * Common parts of the capture services implementation.
 */
abstract class CaptureService implements IRecognitionService, IRecognitionService.ExtendedSettings {
	private static final int MAX_SIZE = 32512;

	private EngineImpl engine;
	private Worker[] workers;
	private ArrayBlockingQueue<ByteBuffer> buffers;
	/**
	 * Keyed by byte[] identity, since arrays do not override equals or hashCode; a lookup succeeds
	 * only with the exact array a worker registered.
	 */
	private ConcurrentHashMap<byte[], BlockingQueue<byte[]>> queuesMap = new ConcurrentHashMap<byte[], BlockingQueue<byte[]>>();

	protected Callback callback;
	protected Handler handler;
	protected Rect areaOfInterest;
	protected volatile boolean updateLanguage;
	private Context context;
	protected int invalidateCounter = 0;
	protected int width;
	protected int height;
	protected int orientation;
	protected String prevImageId;
	protected CyclicBarrier waitAllWorkersBarrier;
	/**
	 * Serializes start and stop; stop reenters it when called from start, which Java monitors
	 * allow.
	 */
	protected Object externalLock = new Object();

	private int numberOfThreads = 0;
	private DebugLog debugLog;

	CaptureService(Context context, EngineImpl engine, Callback callback) {
		this.context = context;
		this.engine = engine;
		this.handler = new Handler();
		this.callback = callback;
		setDebugLog(null);
	}

	protected abstract Worker doCreateWorker(int i);

	protected void doBeforeStart() {
		prevImageId = null;
	}

	protected void doBeforeStop() {
	}

	protected void doOnStop() {
	}

	protected abstract void doInvalidate();

	protected EngineImpl getEngine() {
		return engine;
	}

	@Override
	public IRecognitionService.ExtendedSettings getExtendedSettings() {
		return this;
	}

	@Override
	public int getProcessingThreadsCount() {
		return numberOfThreads;
	}

	/* package */void invalidate() {
		if (workers != null) {
			synchronized (CaptureService.this) {
				invalidateCounter++;
				doInvalidate();
			}
		}
	}

	@Override
	public void setAreaOfInterest(Rect areaOfInterest) {
		// Either condition rejects; a rect inverted on any axis is refused.
		if (areaOfInterest != null && (areaOfInterest.left > areaOfInterest.right
				|| areaOfInterest.top > areaOfInterest.bottom)) {
			throw new IllegalArgumentException("Illegal area of interest");
		}

		// Unlike start, this copies the rect but does not clip it to the frame.
		this.areaOfInterest = new Rect(areaOfInterest);

		invalidate();
	}

	@Override
	public void setDebugLog(DebugLog log) {
		// A null log is replaced by a no-op, so debugLog never needs a null check.
		debugLog = log != null ? log : new DebugLog() {
			@Override
			public void onAttachDebugInfo(String imageId, String debugInfo) {
			}

			@Override
			public String onSaveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest,
					byte[] buffer, int length) {
				return null;
			}

			@Override
			public void onBeginSeries() {
			}

			@Override
			public void onEndSeries() {
			}
		};
	}

	@Override
	public void setNamedProperty(String name, Object value) {
		if (name == null) {
			throw new IllegalArgumentException("Argument 'name' is null");
		}

		// No names are recognized; every call throws.
		switch (name) {
		default:
			throw new IllegalArgumentException("Unknown property name");
		}
	}

	@Override
	public void setProcessingThreadsCount(int threadsCount) {
		// 0 means one worker per available processor when start runs.
		if ((threadsCount < 0) || (threadsCount > 64)) {
			throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
		}
		this.numberOfThreads = threadsCount;
	}

	@Override
	public void start(int width, int height, int orientation, Rect areaOfInterest) {
		if (width <= 0 || width > MAX_SIZE) {
			throw new IllegalArgumentException("Illegal width");
		}
		if (height <= 0 || height > MAX_SIZE) {
			throw new IllegalArgumentException("Illegal height");
		}
		if ((orientation % 90) != 0) {
			throw new IllegalArgumentException("The orientation of the video frame should be a multiple of 90.");
		}
		// Normalizes into 0..359; for example, -90 becomes 270 and 450 becomes 90.
		orientation = ((orientation % 360) + 360) % 360;

		synchronized (externalLock) {
			// Old workers are interrupted and joined before the frame fields below change.
			stop();

			// A PERMISSION_DENIED result only posts an error to the callback; start still
			// proceeds.
			if (ContextCompat.checkSelfPermission(context, "android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
				handler.post(new Runnable() {
					public void run() {
						callback.onError(new SecurityException(
								"MITAVIK RTR SDK requires INTERNET permission with the current license. See documentation for details"));
					}
				});
			}

			// Clipped against the frame as seen after rotation.
			this.areaOfInterest = copyIntersectAreaOfInterest(areaOfInterest, width, height, orientation);
			this.width = width;
			this.height = height;
			this.orientation = orientation;

			doBeforeStart();
			debugLog.onBeginSeries();

			queuesMap.clear();
			workers = new Worker[numberOfThreads > 0 ? numberOfThreads : Runtime.getRuntime().availableProcessors()];
			// One slot per worker; when the pool is full, offer drops a buffer rather than
			// blocking.
			buffers = new ArrayBlockingQueue<ByteBuffer>(workers.length);

			waitAllWorkersBarrier = new CyclicBarrier(workers.length);
			this.updateLanguage = true;
			for (int i = 0; i < workers.length; i++) {
				// The Worker constructor starts its thread at once, and run reads width and
				// height, so those are assigned before this loop.
				workers[i] = doCreateWorker(i);
			}
		}
	}

	@Override
	public void stop() {
		// A worker calling stop would join its own thread and never return, so the call is
		// reposted to the handler.
		for (final Worker worker : (workers != null ? workers : new Worker[0])) {
			if (worker.isCurrentThread()) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						stop();
					}
				});

				return;
			}
		}

		synchronized (externalLock) {
			if (workers == null) {
				return;
			}

			doBeforeStop();

			// All threads are interrupted first and then joined, so they wind down in parallel; an
			// interrupted join moves on to the next worker.
			for (Worker worker : workers) {
				worker.interrupt();
			}

			for (Worker worker : workers) {
				try {
					worker.join();
				} catch (InterruptedException e) {
				}
			}

			// Drops every pending post, including errors that workers reported while stopping.
			handler.removeCallbacksAndMessages(null);
			doOnStop();
			queuesMap.clear();
			workers = null;
			debugLog.onEndSeries();
		}
	}

	/**
	 * Each worker owns one direct frame buffer and a one-slot queue, registered in queuesMap under
	 * that buffer's array.
	 */
	protected abstract class Worker implements Runnable {
		protected final int index;
		protected final Thread thread;
		protected String currentImageId;
		private ByteBuffer buffer;
		private BlockingQueue<byte[]> queue;

		public Worker(int index) {
			queue = new ArrayBlockingQueue<byte[]>(1);
			this.index = index;
			this.thread = new Thread(this);
			this.thread.start();
		}

		protected abstract void doWork();

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			// Allocated on the worker thread; submitFrame sees it only after getNextBuffer offers
			// it.
			buffer = allocateNewImageBuffer(width, height);
			queuesMap.put(buffer.array(), queue);
			try {
				doWork();
			} catch (Exception e) {
				// Only Exceptions are reported, on the handler thread; an Error ends the thread
				// unreported.
				postOnError(e);
			}
		}

		protected ByteBuffer allocateNewImageBuffer(int width, int height) {
			// NV21 size is luma plus interleaved chroma rounded up. 640x480 gives 307200 + 153600
			// = 460800; 32512x32512 gives 1585545216, which still fits in an int.
			return ByteBuffer.allocateDirect(width * height + ((width + 1) / 2) * 2 * ((height + 1) / 2));
		}

		protected void saveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest,
				ByteBuffer buffer) {
			currentImageId = debugLog.onSaveImageBufferNV21(width, height, orientation, areaOfInterest, buffer.array(),
					buffer.capacity());
		}

		protected void attachDebugInfo(String debugInfo) {
			// Empty text is not forwarded; a null debugInfo throws NullPointerException.
			if (debugInfo.length() > 0) {
				debugLog.onAttachDebugInfo(currentImageId, debugInfo);
			}
		}

		protected ByteBuffer getNextBuffer(boolean requestLatest) throws InterruptedException {
			BlockingQueue<byte[]> currentBuffer = queuesMap.get(buffer.array());
			// A missing entry means start or stop cleared queuesMap, so it is treated as an
			// interruption.
			if (currentBuffer == null) {
				throw new InterruptedException();
			}

			// The callback is asked for a frame only when none is already waiting.
			if (requestLatest && currentBuffer.isEmpty()) {
				callback.onRequestLatestFrame(buffer.array());
			}

			// Returns the buffer to the pool for submitFrame, then blocks until a frame is queued;
			// an interrupt from stop ends the wait with InterruptedException.
			buffers.offer(buffer);
			currentBuffer.take();

			return buffer;
		}

		public void join() throws InterruptedException {
			thread.join();
		}

		public boolean isCurrentThread() {
			return thread == Thread.currentThread();
		}

		protected boolean isInterrupted() {
			return thread.isInterrupted();
		}

		public void interrupt() {
			thread.interrupt();
		}

		protected void checkIsInterrupted() throws InterruptedException {
			if (isInterrupted()) {
				throw new InterruptedException();
			}
		}

		public void sleep(long millis) throws InterruptedException {
			// Thread.sleep is static and pauses the calling thread, which need not be this worker.
			Thread.sleep(millis);
		}

		protected void postOnError(final Exception exception) {
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(exception);
					}
				});
			}
		}
	}

	private static Rect copyIntersectAreaOfInterest(Rect areaOfInterest, int width, int height, int orientation) {
		if (areaOfInterest != null) {
			int videoFrameWidth = width;
			int videoFrameHeight = height;
			// At 90 or 270 degrees the frame's width and height swap.
			if (orientation % 180 == 90) {
				videoFrameWidth = height;
				videoFrameHeight = width;
			}

			areaOfInterest = new Rect(areaOfInterest);

			// Rect.intersect leaves the copy unchanged when there is no overlap, so a rect outside
			// the frame is returned as given.
			if (areaOfInterest.intersect(0, 0, videoFrameWidth, videoFrameHeight)) {
			}
		}
		return areaOfInterest;
	}

	public void submitFrame(Image image) {
		if (workers != null) {
			// Other formats report an error and are not processed.
			if (image.getFormat() != ImageFormat.YUV_420_888) {
				callback.onError(new IllegalArgumentException("Only YUV420_888 image is supported"));
				return;
			}

			// Non-blocking: if no worker is waiting, the frame is dropped.
			ByteBuffer buffer = buffers.poll();
			if (buffer != null) {
				// lumaSize is width times height, for example 307200 for 640x480.
				nativeFillBufferFromYUV(buffer, image.getPlanes()[0].getBuffer(), image.getPlanes()[1].getBuffer(),
						image.getPlanes()[2].getBuffer(), image.getWidth() * image.getHeight());

				BlockingQueue<byte[]> currentBuffer = queuesMap.get(buffer.array());
				if (currentBuffer != null) {
					currentBuffer.offer(buffer.array());
				}
			}
		}
	}

	public void submitRequestedFrame(byte[] frame) {
		if (workers != null) {
			// Must be the same array passed to onRequestLatestFrame; a copy is not found.
			BlockingQueue<byte[]> currentBuffer = queuesMap.get(frame);
			if (currentBuffer != null) {
				currentBuffer.offer(frame);
			} else {
				Log.w("RecognitionService",
						"You must fill in and pass to the 'submitRequestedFrame' the same buffer, which was provided in the 'onRequestLatestFrame' call");
			}
		}
	}

	private native void nativeFillBufferFromYUV(ByteBuffer resultBuffer, ByteBuffer Y, ByteBuffer U, ByteBuffer V,
			int lumaSize);
}
