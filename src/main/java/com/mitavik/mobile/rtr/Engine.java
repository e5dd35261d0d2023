package com.mitavik.mobile.rtr;

import android.content.Context;

/**
 * Central object of the SDK. The library is loaded and an instance of the
 * Engine is created inside the {@link Engine#load(Context, String)} method.
 * All other engine components are created by calling the required creation
 * methods of the engine instance.
 */
public abstract class Engine {
	/**
	 * Create an instance of Engine.
	 * 
	 * @param context
	 *            Context object. Used to extract asset files from the APK file.
	 * @param licenseFileName
	 *            Name of the license file to use.
	 * @throws IllegalArgumentException
	 *             Thrown if <code>licenseFileName</code> is <code>null</code>.
	 * @return Created Engine instance.
	 */
	public static Engine load(Context context, String licenseFileName) {
		// Always returns an EngineImpl. A null license name throws before the native library
		// loads, and failures reading the license propagate unchecked.
		return EngineImpl.create(context, licenseFileName);
	}

	/**
	 * For engines from load this does nothing.
	 */
	public abstract void unload();

	/**
	 * Create instance of the image capture service to perform the image capture
	 * task. This method can be called only after Engine creation succeeds.
	 * 
	 * @param callback
	 *            Callback object filled by a user.
	 * @return Created image capture service instance.
	 */
	public abstract IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback);

	/**
	 * Create instance of the text capture service to perform the text capture
	 * task. This method can be called only after Engine creation succeeds.
	 * 
	 * @param callback
	 *            Callback object filled by a user.
	 */
	public abstract ITextCaptureService createTextCaptureService(ITextCaptureService.Callback callback);

	/**
	 * Create instance of the data capture service to perform the data capture
	 * task for the specified profile. This method can be called only after
	 * Engine creation succeeds.
	 * 
	 * @param dataCaptureProfile
	 *            Name of a profile to set.
	 * @param callback
	 *            Callback object filled by a user.
	 */
	public abstract IDataCaptureService createDataCaptureService(String dataCaptureProfile,
			IDataCaptureService.Callback callback);

	/**
	 * Engines from load return null here, as they do from createTextCaptureService,
	 * createDataCaptureService and createRecognitionCoreAPI.
	 */
	public abstract IDataCaptureCoreAPI createDataCaptureCoreAPI();

	/**
	 * Create instance of the imaging core API to perform non-capture images
	 * processing tasks, such as clipping, applying various effects, and so on.
	 */
	public abstract IImagingCoreAPI createImagingCoreAPI();

	public abstract IRecognitionCoreAPI createRecognitionCoreAPI();

	/**
	 * Return settings for the Engine. This method can be called only after
	 * Engine creation succeeds.
	 */
	public abstract EngineSettings getExtendedSettings();

	/**
	 * Gets array of data schemes supported by profile.
	 * 
	 * @param profile
	 *            Name of a data capture profile.
	 * @return Array of data schemes supported by profile.
	 * 
	 */
	public abstract DataCapture.DataScheme[] getDataSchemesForProfile(String profile);

	/**
	 * Contains Engine-related settings.
	 */
	public interface EngineSettings {
		/**
		 * Engines from load ignore the path, and getExternalAssetsPath still returns null.
		 */
		void setExternalAssetsPath(String path);

		String getExternalAssetsPath();
	}

	/**
	 * Thrown if there is an error with the specified license.
	 */
	public static final class LicenseException extends Exception {
		/**
		 * Constructor with a specific message.
		 * */
		public LicenseException(String detailMessage) {
			// Checked exception; code that throws it must declare or catch it.
			super(detailMessage);
		}

		/**
		 * Default constructor.
		 * */
		public LicenseException() {
		}

		/**
		 * Constructor.
		 * */
		public LicenseException(Throwable throwable) {
			super(throwable);
		}
	}
}
