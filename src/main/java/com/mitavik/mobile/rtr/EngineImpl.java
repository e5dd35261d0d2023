package com.mitavik.mobile.rtr;

import android.content.Context;

import androidx.annotation.Nullable;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own EngineSettings, so getExtendedSettings returns this object.
 */
class EngineImpl extends Engine implements Engine.EngineSettings {
	private Context context;
	private FileLicense fileLicense;

	private String resourcesPath = null;
	private static final String ARGUMENT_CALLBACK_IS_NULL_MESSAGE = "Argument 'callback' is null";

	private EngineImpl(Context context, String licenseFileName) {
		this.context = context;

		Protection.SetFilesDir(context);
		AssetDataSource dataSource = new AssetDataSource(context.getAssets());
		List<DataSource> resourceProviders = new ArrayList<DataSource>();
		resourceProviders.add(dataSource);

		// The whole license asset is copied into native memory here; a missing or unreadable asset
		// fails construction.
		fileLicense = new FileLicense(dataSource, licenseFileName);
		fileLicense.loadLicense(null, context);
	}

	@Override
	public void unload() {

	}

	@Override
	protected void finalize() {
	}

	/**
	 * Create an instance of Engine.
	 * 
	 * @param context
	 *            Context object. Used to access the application assets.
	 * @param licenseFileName
	 *            Name of the license file to use.
	 * @throws IllegalArgumentException
	 *             Thrown if licenseFileName is null.
	 */

	static Engine create(Context context, String licenseFileName) {
		if (licenseFileName == null) {
			throw new IllegalArgumentException("Argument 'licenseFileName' is null");
		}
		// DataArray, used by FileLicense, calls native methods, so the library is loaded before
		// construction. The null check comes first, so a bad argument fails without loading it.
		System.loadLibrary("mitavik-mi-sdk");
		EngineImpl engine = new EngineImpl(context, licenseFileName);
		return engine;
	}

	@Override
	public IImageCaptureService createImageCaptureService(
			com.mitavik.mobile.rtr.IImageCaptureService.Callback callback) {
		// Every call builds a new service bound to this engine and context.
		return new ImageCaptureService(context, this, callback);
	}

	@Override
	public ITextCaptureService createTextCaptureService(com.mitavik.mobile.rtr.ITextCaptureService.Callback callback) {
		return null;
	}

	@Override
	public IDataCaptureService createDataCaptureService(String dataCaptureProfile,
			com.mitavik.mobile.rtr.IDataCaptureService.Callback callback) {
		return null;
	}

	@Override
	public IImagingCoreAPI createImagingCoreAPI() {
		return new ImagingCoreAPI(this);
	}

	@Override
	public IDataCaptureCoreAPI createDataCaptureCoreAPI() {
		return null;
	}

	@Override
	public IRecognitionCoreAPI createRecognitionCoreAPI() {
		return null;
	}

	@Override
	public EngineSettings getExtendedSettings() {
		return this;
	}

	@Override
	public void setExternalAssetsPath(String path) {
	}

	/**
	 * Return the path to the directory of the external assets (see
	 * {@link #setExternalAssetsPath(String)}).
	 * 
	 * @return Path to the directory, which contains external assets.
	 */
	@Override
	public String getExternalAssetsPath() {
		return resourcesPath;
	}

	@Override
	@Nullable
	public DataCapture.DataScheme[] getDataSchemesForProfile(String profile) {
		// Throws for every profile, including null.
		throw new IllegalArgumentException("Unknown profile: MI library doesn't support data capture");
	}
}
