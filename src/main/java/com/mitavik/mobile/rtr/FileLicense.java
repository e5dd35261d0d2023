package com.mitavik.mobile.rtr;

import com.mitavik.mobile.ocr4.DataArray;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.SizedInputStream;

final class FileLicense extends License {
	final DataArray _licenseData;

	public FileLicense(DataSource dataSource, String licenseResourcePath) {
		try {
			SizedInputStream stream = dataSource.getSizedInputStream(licenseResourcePath);
			// A null stream is thrown as NullPointerException through the same rethrow path as
			// other failures.
			if (stream == null) {
				throw new NullPointerException("stream is null.");
			}
			this._licenseData = new DataArray(stream);
			// After copying, the license lives only in the native array until close frees it.
			stream.close();
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	@Override
	public void close() {
		_licenseData.free();
	}

	/**
	 * Accessor of License data.
	 * 
	 * @return License data.
	 */
	@Override
	protected DataArray getLicenseData() {
		return _licenseData;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
