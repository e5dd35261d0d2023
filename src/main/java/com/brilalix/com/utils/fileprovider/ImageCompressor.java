/*
 * Turns the picture at sourcePath into a JPEG at targetPath that fits width x height and is at
 * most maxFileSize bytes. It first reads only the image size. It then decodes at the largest
 * power-of-two reduction that keeps both sides at or above the target, and scales any remaining
 * excess down with the aspect ratio kept. Finally it tries JPEG qualities from 100 downward until
 * the bytes fit. Any failing step returns COMPRESS_FAILED and writes nothing.
 */
package com.brilalix.com.utils.fileprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * Shrinks a picture for upload: scaled to fit width x height, then saved as JPEG at the highest
 * quality whose file is at most maxFileSize bytes.
 */
class ImageCompressor {

    private static final int MIN_QUALITY = 10;

    /** @return {@link UploadResultCode#SUCCESS}, or {@link UploadResultCode#COMPRESS_FAILED} */
    static String compressImage(String sourcePath, String targetPath, String watermark,
                                int width, int height, long maxFileSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return UploadResultCode.COMPRESS_FAILED;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: a 4000x3000 source with a 1000x750 target stops at inSampleSize 4, which
        // decodes to 1000x750; 8 would give 500x375, below the target.
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            return UploadResultCode.COMPRESS_FAILED;
        }
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        // Tries qualities 100, 90 and so on down to 10, ten attempts at most; reset keeps only the
        // last attempt in the buffer.
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() > maxFileSize && quality >= MIN_QUALITY);
        if (out.size() > maxFileSize) {
            return UploadResultCode.COMPRESS_FAILED;
        }
        try (FileOutputStream file = new FileOutputStream(targetPath)) {
            out.writeTo(file);
        } catch (Exception e) {
            return UploadResultCode.COMPRESS_FAILED;
        }
        return UploadResultCode.SUCCESS;
    }
}
