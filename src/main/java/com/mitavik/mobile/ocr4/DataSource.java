package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of data files.
 */
public abstract class DataSource {

	/**
	 * Checks whether the data file with the specified name exists.
	 * 
	 * @param dataFileName
	 *            name of the data file to check
	 * @return true if file exists
	 * @throws NullPointerException
	 *             if dataFileName is null.
	 */
	public final boolean fileExists(String dataFileName) {
		if (dataFileName == null) {
			throw new NullPointerException("dataFileName is null.");
		}

		InputStream stream = null;
		try {
			// Any exception from getSizedInputStream, not only a missing file, counts as absent.
			return ((stream = getSizedInputStream(dataFileName)) != null);
		} catch (Exception ignored) {
			return false;
		} finally {
			// The stream is opened only to test existence and is always closed; a failure to close
			// is ignored.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Gets a sized input stream of the data file. The returned sized input
	 * stream should be closed by SizedInputStream#close ().
	 * 
	 * @param dataFileName
	 *            name of the data file
	 * @return a sized input stream that can be used to read data from the
	 *         source data data file or null if the file doesn't exist.
	 */
	public abstract SizedInputStream getSizedInputStream(String dataFileName);
}
