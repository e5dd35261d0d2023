package com.mitavik.mobile.rtr;

import android.graphics.Point;

import androidx.annotation.CheckResult;

/**
 * Service that takes data from the preview images. See {@link DataScheme}.
 */
public interface IDataCaptureService extends DataCapture, IRecognitionService {
	/**
	 * Callback of the data capture service.
	 */
	public static interface Callback extends IRecognitionService.Callback {
		/**
		 * This callback is called when the new data field is received or
		 * updated.
		 * 
		 * @param scheme
		 *            scheme of the data field.
		 * @param dataFields
		 *            current snapshot of data fields.
		 * @param stabilityStatus
		 *            {@link ResultStabilityStatus} current status of stability.
		 * @param warning
		 *            {@link Warning} current warning.
		 */
		void onFrameProcessed(DataScheme scheme, DataField[] dataFields, ResultStabilityStatus stabilityStatus,
				Warning warning);
	};

	/**
	 * Data field captured by the service. Nested fields are stored in
	 * Components.
	 */
	public final static class DataField {
		/**
		 * Set once by the constructor; the arrays are stored as passed, not copied, so their
		 * elements stay writable.
		 */
		public final String Id;
		public final String Name;
		public final String Text;
		public final Point[] Quadrangle;
		public final DataField[] Components;

		/**
		 * Package-private, so only code in this package creates fields.
		 */
		DataField(String id, String name, String text, Point[] quadrangle, DataField[] components) {
			this.Id = id;
			this.Name = name;
			this.Text = text;
			this.Quadrangle = quadrangle;
			this.Components = components;
		}
	}

	/**
	 * Contains Data Capture Service-related settings.
	 */
	public static interface ExtendedSettings extends IRecognitionService.ExtendedSettings {
	}

	@CheckResult(suggest = "Call checkAndApply method to apply profile configuration set by methods of the IDataCaptureProfileBuilder class")
	IDataCaptureProfileBuilder configureDataCaptureProfile();

	/**
	 * Narrows the inherited return type to this service's ExtendedSettings.
	 */
	ExtendedSettings getExtendedSettings();

}
