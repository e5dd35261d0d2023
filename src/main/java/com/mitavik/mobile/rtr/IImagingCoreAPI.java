package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * This class allows to create image processing components for performing
 * various image processing tasks. To do this, use the corresponding
 * <code>Engine::create*</code> methods. To use the image processing components,
 * apply the components to an image <code>apply(source)</code>. To get the image
 * processing result, use the <code>toBitmap()</code> method.<br/>
 * <br/>
 * An example:
 * 
 * <pre>
 * ...
 * Engine engine = null;
 * IImagingCoreAPI imagingApi = null;
 * Image image = null;
 * try {
 * 	engine = ...;
 * 	imagingApi = engine.createImagingCoreAPI();
 * 	image = imagingApi.loadImage(originalBitmap);
 * 	RotateOperation rotate = imagingApi.createRotateOperation();
 * 	rotate.Angle = 60;
 * 	rotate.apply(image);
 * 	Bitmap result = image.toBitmap();
 * } finally {
 *  // To avoid memory leaks, release all created resources
 * 	if (image != null) {
 * 		image.close();
 * 	}
 * 	if (imagingApi != null) {
 * 		imagingApi.close();
 * 	}
 * 	if (engine != null) {
 * 		engine.unload();
 * 	}
 * }
 * ...
 * </pre>
 * 
 */
public interface IImagingCoreAPI extends AutoCloseable {

	/**
	 * Contains extended settings
	 */
	public interface ExtendedSettings {
		void setNamedProperty(String name, Object value);
	}

	/**
	 * Crop image operation.
	 * 
	 * Usage example:
	 * 
	 * <pre>
	 * // Getting document boundary
	 * DetectDocumentBoundaryOperation detectDocumentBoundaryOperation = ...;
	 * detectDocumentBoundaryOperation.apply(image);
	 * Point documentBoundary[] = detectDocumentBoundaryOperation.DocumentBoundary;
	 * 
	 * // Crop the image
	 * CropOperation cropOperation = ...;
	 * cropOperation.Resolution = 600;
	 * cropOperation.DocumentWidth = ...;
	 * cropOperation.DocumentHeight = ...;
	 * cropOperation.DocumentBoundary = documentBoundary;
	 * cropOperation.apply(image);
	 * </pre>
	 */
	public static abstract class CropOperation implements ImageOperation {
		public float DocumentHeight;
		public float DocumentWidth;

		/**
		 * Resulting size in DPI.
		 */
		public int Resolution;

		/**
		 * Document boundary can be detected by
		 * DetectDocumentBoundaryOperation.apply.
		 */
		public Point[] DocumentBoundary;
	}

	/**
	 * Member types of an interface are implicitly public and static, so this class is public even
	 * without the modifier; the same holds for the export operation classes.
	 */
	static abstract class DetectDocumentBoundaryOperation implements ImageOperation {
		public enum DetectionMode {
			Default, Fast
		};

		/** See {@link DetectDocumentBoundaryOperation} */
		public DetectionMode Mode;

		/** See explanation for InitDoc in the documentation */
		public float DocumentHeight;

		/** See explanation for InitDoc in the documentation */
		public float DocumentWidth;

		public Rect AreaOfInterest;

		/* Out */

		/** See explanation for InitDoc in the documentation */
		public Point[] DocumentBoundary;
	}

	/**
	 * Export image operation to JPG.
	 */
	abstract class ExportToJpgOperation implements ExportOperation {
		public int Resolution;

		/** Compression value is set by the corresponding enum value. */
		public Compression Compression;
	}

	abstract class ExportToPdfOperation implements ExportOperation {
		public String PdfInfoTitle;
		public String PdfInfoSubject;
		public String PdfInfoAuthor;
		public String PdfInfoKeywords;
		public String PdfInfoProducer;
		public String PdfInfoCreator;
		public String PdfInfoCompany;

		public int PageWidth;
		public int PageHeight;

		public CompressionType CompressionType;

		public Compression Compression;
	}

	/**
	 * Adds no fields; output is controlled only through addPage and close.
	 */
	public abstract static class ExportToPngOperation implements ExportOperation {
	}

	public abstract static class ExportToWebPOperation implements ExportOperation {
		public Compression Compression;
		public int Resolution;
	}

	/**
	 * Block estimations for OCR.
	 */
	public abstract static class QualityAssessmentForOcrOperation implements ImageOperation {

		/* In, optional */

		/**
		 * Portion of a document to be checked in order to estimate quality. Can
		 * be detected by DetectDocumentBoundaryOperation component.
		 */
		public Point[] DocumentBoundary;

		/* Out */

		/** OCR-quality estimation for every found image block. */
		public IImageCaptureService.QualityAssessmentForOcrBlock[] QualityAssessmentForOcrBlocks;
	}

	/**
	 * Rotate operation.
	 * 
	 * <pre>
	 * RotateOperation rotate = ...;
	 * rotate.Angle = 60;
	 * rotate.apply(image);
	 * </pre>
	 */
	public abstract static class RotateOperation implements ImageOperation {
		/** Rotation angle in degrees. */
		public int Angle;
	}

	/**
	 * Image.
	 */
	public static interface Image extends AutoCloseable {
		/**
		 * Overrides close without a throws clause, so try-with-resources on an Image needs no
		 * catch for Exception.
		 */
		@Override
		void close();

		/**
		 * Convert image to Android bitmap.
		 */
		Bitmap toBitmap();
	}

	/**
	 * Image operation.
	 */
	static interface ImageOperation {
		/**
		 * Apply image operation to an image.
		 */
		void apply(Image image);
	}

	/**
	 * Export image operation interface.
	 */
	public static interface ExportOperation extends AutoCloseable {
		/**
		 * Types of predefined compression strategies for export operations.
		 */
		public enum CompressionType {
			/**
			 * JPG compression.
			 */
			Jpg
		}

		/**
		 * Predefined compression values for the corresponding parameters in
		 * export operations.
		 */
		public enum Compression {
			/**
			 * Constants rank by declaration order, so ordinal() and compareTo put Low lowest and
			 * ExtraHigh highest.
			 */
			Low, Normal, High, ExtraHigh
		}

		/**
		 * Add a page to the export structure.
		 */
		void addPage(Bitmap image);
	}

	/**
	 * Narrowed to throw no checked exception, so try-with-resources on this API needs no catch for
	 * Exception.
	 */
	@Override
	public abstract void close();

	/**
	 * Crop image operation.
	 */
	public abstract CropOperation createCropOperation();

	/**
	 * Detect document boundary operation.
	 */
	public abstract DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation();

	/**
	 * Export to JPEG operation.
	 */
	public abstract ExportToJpgOperation createExportToJpgOperation(OutputStream stream);

	/**
	 * Export operations inherit AutoCloseable.close, which declares Exception, so
	 * try-with-resources on one must catch or declare Exception.
	 */
	public abstract ExportToPdfOperation createExportToPdfOperation(OutputStream stream);

	/**
	 * Export to PNG operation.
	 */
	public abstract ExportToPngOperation createExportToPngOperation(OutputStream stream);

	/**
	 * Export to WebP operation.
	 */
	public abstract ExportToWebPOperation createExportToWebPOperation(OutputStream stream);

	/**
	 * Quality assessment for OCR operation.
	 */
	public abstract QualityAssessmentForOcrOperation createQualityAssessmentForOcrOperation();

	/**
	 * Rotate operation.
	 */
	public abstract RotateOperation createRotateOperation();

	/**
	 * Load image from a source bitmap.
	 * 
	 * @param source
	 *            Source bitmap.
	 */
	public abstract Image loadImage(Bitmap source);

	/**
	 * Load image from byte buffer.
	 * 
	 * @param source
	 *            Source image in YUV-format.
	 */
	public abstract Image loadImage(ByteBuffer source, int width, int height, int rowStride);

	/**
	 * Return extended settings for this component.
	 */
	public abstract ExtendedSettings getExtendedSettings();
}
