/*
 * Wraps a native imaging engine behind IImagingCoreAPI. Images are loaded from an ARGB_8888 Bitmap
 * or a direct ByteBuffer into a native handle held by ImageImpl. Operation objects from the
 * factory methods read their public fields, call native code on that handle and write results back
 * to fields such as DocumentBoundary, Resolution or QualityAssessmentForOcrBlocks. Boundary
 * detection fills DocumentBoundary, which crop and OCR quality assessment take as four corner
 * points. Export operations write to the caller's OutputStream, either directly through
 * Bitmap.compress or, for PDF, through a native writer created on the first page.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Serves as its own ExtendedSettings, so getExtendedSettings returns this same object.
 */
class ImagingCoreAPI implements IImagingCoreAPI, IImagingCoreAPI.ExtendedSettings {

    private EngineImpl engine;

    ImagingCoreAPI(EngineImpl engine) {
        this.engine = engine;
    }

    /**
     * Maps a compression level to a Bitmap.compress quality: more compression means lower quality,
     * so Low gives 90 and ExtraHigh gives 40. JPEG export and the JPEG pages inside PDF export
     * both use it. A null level throws NullPointerException from the switch, and any unlisted
     * constant throws IllegalArgumentException.
     */
    static int getJpgQuality(ExportOperation.Compression compression) {
        switch (compression) {
            case Low:
                return 90;
            case Normal:
                return 75;
            case High:
                return 60;
            case ExtraHigh:
                return 40;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Holds no native resource itself, so each Image and each PDF export must be closed on its own
     * to free its handle.
     */
    @Override
    public void close() {
        // Do nothing
    }

    @Override
    public CropOperation createCropOperation() {
        return new CropOperationImpl();
    }

    @Override
    public DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation() {
        return new DetectDocumentBoundaryOperationImpl();
    }

    @Override
    public ExportToJpgOperation createExportToJpgOperation(OutputStream outputStream) {
        return new ExportToJpgOperationImpl(outputStream);
    }

    @Override
    public ExportToPdfOperation createExportToPdfOperation(OutputStream outputStream) {
        return new ExportToPdfOperationImpl(outputStream);
    }

    @Override
    public ExportToPngOperation createExportToPngOperation(OutputStream outputStream) {
        return new ExportToPngOperationImpl(outputStream);
    }

    @Override
    public ExportToWebPOperation createExportToWebPOperation(OutputStream outputStream) {
        return new ExportToWebPOperationImpl(outputStream);
    }

    @Override
    public QualityAssessmentForOcrOperation createQualityAssessmentForOcrOperation() {
        return new QualityAssessmentForOcrOperationImpl();
    }

    @Override
    public RotateOperation createRotateOperation() {
        return new RotateOperationImpl();
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        return this;
    }

    /**
     * Accepts only a live ARGB_8888 bitmap. The width and height kept in ImageImpl later become
     * the default area of interest for boundary detection.
     */
    @Override
    public Image loadImage(Bitmap bitmap) {
        if (bitmap == null)
            throw new IllegalArgumentException("Bitmap is null");
        if (bitmap.isRecycled())
            throw new IllegalArgumentException("Bitmap is recycled");
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            throw new IllegalArgumentException("Only ARGB_8888 bitmaps are currently supported");
        return new ImageImpl(
                nativeLoadBitmap(bitmap),
                bitmap.getWidth(),
                bitmap.getHeight());
    }

    /**
     * Only a direct, non-empty buffer is accepted. Width, height and stride go to native code as
     * given, together with the buffer's array offset.
     */
    @Override
    public Image loadImage(ByteBuffer buffer, int width, int height, int stride) {
        if (buffer == null)
            throw new IllegalArgumentException("Image buffer is null");
        if (!buffer.isDirect())
            throw new IllegalArgumentException("Image buffer must be allocated with ByteBuffer.allocateDirect");
        if (buffer.limit() == 0)
            throw new IllegalArgumentException("Image buffer is empty");
        return new ImageImpl(
                nativeLoadBuffer(buffer, buffer.arrayOffset(), width, height, stride),
                width,
                height);
    }

    /**
     * No property name matches a case, so every call throws IllegalArgumentException, and a null
     * name throws NullPointerException from the string switch.
     */
    @Override
    public void setNamedProperty(String name, Object value) {
        switch (name) {
            default:
                throw new IllegalArgumentException("Unknown property name");
        }
    }

    /**
     * Holds the native image handle plus the pixel size recorded at load time. A handle of 0 marks
     * a closed image.
     */
    class ImageImpl implements Image {

        private long handle;
        private int width;
        private int height;

        ImageImpl(long handle, int width, int height) {
            this.handle = handle;
            this.width = width;
            this.height = height;
        }

        /**
         * Zeroing the handle after release makes a second close do nothing, and makes toBitmap
         * throw IllegalStateException rather than pass a released handle to native code.
         */
        @Override
        public void close() {
            if (handle != 0) {
                nativeRelease(handle);
                handle = 0;
            }
        }

        @Override
        public Bitmap toBitmap() {
            if (handle == 0)
                throw new IllegalStateException("Invalid image");
            return nativeGetResultAsBitmap(handle);
        }
    }

    /**
     * Passes the four boundary points to native cropping in the order top-left, top-right,
     * bottom-right, bottom-left given by the native parameter names, together with the target
     * document size, and stores the native return value in Resolution.
     */
    class CropOperationImpl extends CropOperation {

        @Override
        public void apply(Image image) {
            if (DocumentBoundary == null)
                throw new IllegalArgumentException();
            // Zero is allowed here. Sizes are rounded to the nearest integer, so 210.6 becomes 211
            // and 210.4 becomes 210.
            if (DocumentWidth < 0 || DocumentHeight < 0)
                throw new IllegalArgumentException("Document size must be zero or positive numbers.");
            // The boundary must hold at least four points, because indices 0 to 3 are read.
            Point[] pts = DocumentBoundary;
            Resolution = nativeCropImage(((ImageImpl)image).handle,
                    pts[0].x, pts[0].y, pts[1].x, pts[1].y, pts[2].x, pts[2].y, pts[3].x, pts[3].y,
                    Math.round(DocumentWidth), Math.round(DocumentHeight));
        }
    }

    /**
     * Default mode detects over the whole image and ignores AreaOfInterest; only Fast mode uses
     * it.
     */
    class DetectDocumentBoundaryOperationImpl extends DetectDocumentBoundaryOperation {

        DetectDocumentBoundaryOperationImpl() {
            Mode = DetectionMode.Default;
        }

        @Override
        public void apply(Image image) {
            ImageImpl imageImpl = (ImageImpl) image;
            int[] coords = new int[8];
            // Without an area of interest, Fast mode searches the full image: a 1920 by 1080 image
            // gives Rect(0, 0, 1920, 1080).
            Rect roi = AreaOfInterest;
            if (roi == null) {
                roi = new Rect(0, 0, imageImpl.width, imageImpl.height);
            }
            boolean success;
            switch (Mode) {
                case Default:
                    success = nativeDetectDocumentBoundaryWithFullCrop(imageImpl.handle, coords);
                    break;
                case Fast:
                    success = nativeDetectDocumentBoundary(imageImpl.handle,
                            roi.left, roi.top, roi.right, roi.bottom, 2, coords);
                    break;
                default:
                    throw new IllegalArgumentException("Wrong detect document boundary mode");
            }
            // Native code fills coords as x,y pairs, so coords {10, 20, 300, 25, ...} give a first
            // point (10, 20) and a second point (300, 25).
            if (success) {
                Point[] pts = new Point[4];
                for (int i = 0; i < 4; i++) {
                    pts[i] = new Point(coords[i * 2], coords[i * 2 + 1]);
                }
                DocumentBoundary = pts;
            } else {
                // A failed detection clears any earlier boundary, so a crop given this null
                // boundary throws IllegalArgumentException.
                DocumentBoundary = null;
            }
        }
    }

    /**
     * Shared writer for single-image formats: it compresses one bitmap straight into the stream
     * and refuses a second page.
     */
    class ExportOperationImpl {

        private OutputStream outputStream;
        private int pageCount = 0;

        ExportOperationImpl(OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        /**
         * pageCount rises only after compress succeeds, so a failed first page can be retried. A
         * false result from compress becomes an IOException, which is rethrown unchecked.
         */
        void addPage(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
            try {
                if (pageCount > 0) {
                    throw new IllegalArgumentException("Format does not support multiple pages.");
                }
                if (!bitmap.compress(format, quality, outputStream)) {
                    throw new IOException();
                }
                ++pageCount;
            } catch (IOException e) {
                throw sneakyRethrow(e);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
            // The cast to T is erased, so the checked exception propagates unwrapped. The
            // RuntimeException return type only lets callers write throw; the method never returns
            // normally.
            throw (T) thrown;
        }
    }

    /**
     * JPEG export of a single page through ExportOperationImpl.
     */
    class ExportToJpgOperationImpl extends ExportToJpgOperation {

        private ExportOperationImpl impl;

        ExportToJpgOperationImpl(OutputStream outputStream) {
            // Quality is 75 unless Compression is changed before addPage.
            Compression = ExportOperation.Compression.Normal;
            impl = new ExportOperationImpl(outputStream);
        }

        @Override
        public void addPage(Bitmap bitmap) {
            // Quality is read on each call, so it follows Compression as it is when addPage runs.
            impl.addPage(bitmap, Bitmap.CompressFormat.JPEG, getJpgQuality(Compression));
        }

        @Override
        public void close() {
            // Do nothing
        }
    }

    /**
     * Multi-page PDF export: each bitmap is JPEG-encoded into memory and passed to a native writer
     * created with outputStream.
     */
    class ExportToPdfOperationImpl extends ExportToPdfOperation {

        private long handle;
        private OutputStream outputStream;

        ExportToPdfOperationImpl(OutputStream outputStream) {
            CompressionType = CompressionType.Jpg;
            Compression = ExportOperation.Compression.Normal;
            this.outputStream = outputStream;
        }

        /**
         * Treats null, empty and whitespace-only strings alike, so "  " counts as empty.
         */
        private boolean notEmpty(String str) {
            return str != null && str.trim().length() > 0;
        }

        @Override
        public void addPage(Bitmap bitmap) {
            // Page sizes must lie between 0 and 0x7F00 (32512). Zero means the page takes the
            // bitmap's own pixel size.
            if (PageWidth > 0x7F00 || PageHeight > 0x7F00 || PageWidth < 0 || PageHeight < 0) {
                throw new IllegalArgumentException("Page size is out of range.");
            }
            // Width and height must both be zero or both be positive. For example, 595 by 0 is
            // rejected.
            if ((PageWidth == 0 && PageHeight != 0) || (PageWidth != 0 && PageHeight == 0)) {
                throw new IllegalArgumentException("Page size is ambiguous.");
            }

            DirectByteArrayStream baos = new DirectByteArrayStream();
            // Every page is encoded as JPEG at the Compression quality, 75 by default.
            bitmap.compress(Bitmap.CompressFormat.JPEG, getJpgQuality(Compression), baos);
            ByteBuffer buffer = baos.toDirectByteBuffer();
            // The writer is created on the first page only, so the PdfInfo fields are read at that
            // point and later changes have no effect. Subject and keywords alone do not trigger
            // nativeSetPdfInfo.
            if (handle == 0) {
                handle = nativeCreateImagePdfWriter(outputStream);
                if (notEmpty(PdfInfoTitle) || notEmpty(PdfInfoAuthor) || notEmpty(PdfInfoCompany) || notEmpty(PdfInfoCreator) || notEmpty(PdfInfoProducer)) {
                    nativeSetPdfInfo(handle, PdfInfoTitle, PdfInfoAuthor, PdfInfoCompany, PdfInfoCreator, PdfInfoProducer, PdfInfoSubject, PdfInfoKeywords);
                }
            }
            // With PageWidth and PageHeight both 0, a 1240 by 1754 bitmap gives a 1240 by 1754
            // page. The bitmap size is passed separately as the image size either way.
            int pageWidth = PageWidth > 0 ? PageWidth : bitmap.getWidth();
            int pageHeight = PageHeight > 0 ? PageHeight : bitmap.getHeight();
            // baos.size() equals the number of bytes copied into the direct buffer, so the length
            // matches the encoded JPEG.
            nativeImagePdfWriterAddPage(handle, pageWidth, pageHeight, bitmap.getWidth(),
                    bitmap.getHeight(), buffer, buffer.arrayOffset(), baos.size());
        }

        @Override
        public void close() {
            // If no page was added, no writer exists and nothing happens. Resetting the handle
            // makes repeated close calls do nothing.
            if (handle != 0) {
                nativeCloseImagePdfWriter(handle);
                handle = 0;
            }
        }
    }

    /**
     * Byte stream whose content can be copied into a direct ByteBuffer for native code. It starts
     * with a 0xFFFF-byte array, which ByteArrayOutputStream grows as needed.
     */
    class DirectByteArrayStream extends ByteArrayOutputStream {

        public DirectByteArrayStream() {
            super(0xFFFF);
        }

        /**
         * Copies only the first count bytes of buf, so the result's capacity equals the encoded
         * size rather than the array size.
         */
        public ByteBuffer toDirectByteBuffer() {
            ByteBuffer result = ByteBuffer.allocateDirect(count);
            System.arraycopy(buf, 0, result.array(), 0, count);
            return result;
        }
    }

    class ExportToPngOperationImpl extends ExportToPngOperation {

        private ExportOperationImpl impl;

        ExportToPngOperationImpl(OutputStream outputStream) {
            impl = new ExportOperationImpl(outputStream);
        }

        @Override
        public void addPage(Bitmap bitmap) {
            // PNG is lossless and Bitmap.compress ignores the quality for it; 100 only fills the
            // argument.
            impl.addPage(bitmap, Bitmap.CompressFormat.PNG, 100);
        }

        @Override
        public void close() {
            // Do nothing
        }
    }

    class ExportToWebPOperationImpl extends ExportToWebPOperation {

        private ExportOperationImpl impl;

        ExportToWebPOperationImpl(OutputStream outputStream) {
            Compression = ExportOperation.Compression.Normal;
            impl = new ExportOperationImpl(outputStream);
        }

        /**
         * Uses the same level-to-quality table as getJpgQuality: Normal gives 75 and ExtraHigh
         * gives 40.
         */
        private int getWebPQuality(ExportOperation.Compression compression) {
            switch (compression) {
                case Low:
                    return 90;
                case Normal:
                    return 75;
                case High:
                    return 60;
                case ExtraHigh:
                    return 40;
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public void addPage(Bitmap bitmap) {
            impl.addPage(bitmap, Bitmap.CompressFormat.WEBP, getWebPQuality(Compression));
        }

        @Override
        public void close() {
            // Do nothing
        }
    }

    /**
     * Rates an image for OCR suitability, optionally within the document boundary, and stores the
     * converted blocks in QualityAssessmentForOcrBlocks.
     */
    class QualityAssessmentForOcrOperationImpl extends QualityAssessmentForOcrOperation {

        @Override
        public void apply(Image image) {
            ImageImpl imageImpl = (ImageImpl) image;
            ImageCaptureService.Status status;
            if (DocumentBoundary != null) {
                Point[] pts = DocumentBoundary;
                status = nativeIsSuitableForOcr(imageImpl.handle,
                        pts[0].x, pts[0].y, pts[1].x, pts[1].y, pts[2].x, pts[2].y, pts[3].x, pts[3].y);
            } else {
                // With no boundary, all eight coordinates are sent as 0.
                status = nativeIsSuitableForOcr(imageImpl.handle,
                        0, 0, 0, 0, 0, 0, 0, 0);
            }
            QualityAssessmentForOcrBlocks = ImageCaptureService.toExternal(status.Blocks);
        }
    }

    /**
     * Passes Angle to native code as given. The operation returns nothing and acts only through
     * the image handle.
     */
    class RotateOperationImpl extends RotateOperation {

        @Override
        public void apply(Image image) {
            ImageImpl imageImpl = (ImageImpl) image;
            nativeRotateImage(imageImpl.handle, Angle);
        }
    }

    /**
     * Each long returned by a load call is an image handle that ImageImpl.close later gives to
     * nativeRelease.
     */
    native long nativeLoadBitmap(Bitmap bitmap);

    native long nativeLoadBuffer(ByteBuffer buffer, int arrayOffset, int width, int height, int stride);

    native int nativeCropImage(long imageHandle, int topLeftX, int topLeftY, int topRightX,
                               int topRightY, int bottomRightX, int bottomRightY, int bottomLeftX,
                               int bottomLeftY, int documentWidth, int documentHeight);

    native boolean nativeDetectDocumentBoundary(long imageHandle, int left, int top, int right,
                                                 int bottom, int detectionMode, int[] coords);

    native boolean nativeDetectDocumentBoundaryWithFullCrop(long imageHandle, int[] coords);

    native ImageCaptureService.Status nativeIsSuitableForOcr(long imageHandle, int topLeftX,
                                                             int topLeftY, int topRightX, int topRightY,
                                                             int bottomRightX, int bottomRightY, int bottomLeftX,
                                                             int bottomLeftY);

    native void nativeRelease(long imageHandle);


    native void nativeRotateImage(long imageHandle, int angle);

    native Bitmap nativeGetResultAsBitmap(long imageHandle);

    native long nativeCreateImagePdfWriter(OutputStream outputStream);

    native void nativeCloseImagePdfWriter(long writerHandle);

    native void nativeImagePdfWriterAddPage(long writerHandle, int pageWidth,
                                            int pageHeight, int width, int height, ByteBuffer imageBuffer,
                                            int arrayOffset, int length);

    native void nativeSetPdfInfo(long writerHandle, String title, String author, String company,
                                 String creator, String producer, String subject, String keywords);
}
