package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a data file whose size is known in advance.
 */
public final class SizedInputStream extends InputStream {
	private final InputStream stream;
	private final long size;

	public SizedInputStream(InputStream stream, long size) {
		if (stream == null) {
			throw new NullPointerException("stream is null.");
		}
		this.stream = stream;
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	@Override
	public int read() throws IOException {
		return stream.read();
	}

	/**
	 * Reads until count bytes are read or the stream ends.
	 */
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int total = 0;
		while (total < count) {
			int read = stream.read(buffer, offset + total, count - total);
			if (read < 0) {
				return total == 0 ? -1 : total;
			}
			total += read;
		}
		return total;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
