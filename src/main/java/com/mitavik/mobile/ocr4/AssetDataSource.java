package com.mitavik.mobile.ocr4;

import android.content.res.AssetManager;

/**
 * Data source represented by assets.
 */
public final class AssetDataSource extends DataSource {
	private final AssetManager _assetManager;

	public AssetDataSource(AssetManager assetManager) {
		if (assetManager == null) {
			throw new NullPointerException("assetManager is null.");
		}
		_assetManager = assetManager;
	}

	@Override
	public SizedInputStream getSizedInputStream(String dataFileName) {
		try {
			// The size given to SizedInputStream is what available() reports right after opening,
			// before any byte is read.
			AssetManager.AssetInputStream stream = (AssetManager.AssetInputStream) _assetManager.open(dataFileName);
			return new SizedInputStream(stream, stream.available());
		} catch (Throwable throwable) {
			// Checked exceptions, such as the IOException from open, pass through unwrapped and
			// undeclared.
			throw sneakyThrow(throwable);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
