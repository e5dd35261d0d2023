package com.mitavik.mobile.ocr4;

import android.util.Log;

import java.io.EOFException;

import androidx.annotation.Keep;

/**
 * Byte array.
 */
public final class DataArray {
	@Keep
	private final long pointerToNativeArray;
	@Keep
	private int size = 0;

 	/**
 	 * One 64 KiB buffer is shared by all instances; transfer copies at most 65536 bytes per chunk
 	 * through it.
 	 */
 	private static byte[] readBuffer = new byte[64 * 1024];
	private static final String TAG = "DataArray";

	public DataArray() {
		pointerToNativeArray = 0;
	}

	/**
	 * If setData fails after the native array exists, the array is freed before the exception is
	 * rethrown.
	 */
	public DataArray(SizedInputStream stream) {
		this();
		try {
			setData(stream);
		} catch (Exception e) {
			if (pointerToNativeArray != 0) {
				free();
			}
			throw e;
		}
	}

	public native void free();

	@Keep
	public long getPointerToNativeArray() {
		return pointerToNativeArray;
	}

	public void setData(SizedInputStream stream) {
		if (stream == null) {
			throw new NullPointerException("data is null.");
		}
		if (pointerToNativeArray != 0) {
			free();
		}

		boolean createResult = false;
		try {
			// The long size is cast to int, so a size above Integer.MAX_VALUE wraps.
			createResult = create((int)stream.getSize());
		} catch (Error err) { // A failed allocation is reported as OutOfMemoryError
			  Log.e(TAG, err.toString());
		}

		// A false result and an Error from create both end as a new OutOfMemoryError; the Error
		// itself is only logged.
		if (!createResult) {
			throw new OutOfMemoryError();
		}
		size = (int)stream.getSize();		
		transfer(stream);
	}

	private native boolean create(int size);

	/**
	 * Transfer the data from the stream to the array.
	 * 
	 * @param stream
	 *            stream containing data (shall match array size).
	 */
	private void transfer(SizedInputStream stream) {
		try {
			// Example: size 150000 is copied as chunks of 65536, 65536 and 18928 bytes.
			for (int totalRead = 0; totalRead < size;) {
				int bytesRemained = size - totalRead;
				int countToRead = bytesRemained > readBuffer.length ? readBuffer.length : bytesRemained;
				int bytesRead = stream.read(readBuffer, 0, countToRead);
				if (bytesRead < 0) {
					throw new EOFException();
				}
				pushChunk(readBuffer, bytesRead);
				totalRead += bytesRead;
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	private native void pushChunk(byte[] chunk, int count);

	public int size() {
		return size;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
