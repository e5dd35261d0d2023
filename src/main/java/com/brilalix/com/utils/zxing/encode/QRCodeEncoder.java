/*
 * Gathers the app's QR helpers as static methods. createQrCode renders text to a black-and-white
 * bitmap with an optional centred logo. decodeFile and decode read a code back from a picture and
 * report through ScanCallback. The torch methods switch the flash of the first camera that has
 * one. The torch state lives in the static torchOn, shared by every caller, and toggleTorch flips
 * that remembered value rather than reading the device.
 */
package com.brilalix.com.utils.zxing.encode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.brilalix.com.R;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes for the app: makes them (with an optional logo in the middle), reads them from a
 * picture, and switches the camera torch for the scanners.
 */
public class QRCodeEncoder {

    /** What a scanner hears from the decoder and the camera. */
    public interface ScanCallback {
        /**
         * Receives the decoded text; decodeFile passes the decoded picture with it, while
         * CaptureFragment passes null.
         */
        void onAnalyzeSuccess(Bitmap bitmap, String result);

        /** The picture or frame holds no readable code. */
        default void onReadError() {
        }

        /** The camera preview is running. */
        default void onScannerInit() {
        }

        /** The camera can't be opened for want of its permission. */
        default void onCameraPermissionDenied() {
        }
    }

    /**
     * The last torch state set through setTorchEnabled; it is false after a failed switch.
     */
    private static boolean torchOn;

    public static Bitmap createQrCode(String content, int width, int height, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H lets about 30% of the code be damaged and still read, which leaves room for the
        // logo drawn over the centre.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // The margin is counted in modules: one module of white border instead of the writer's
        // default of four.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            // Bad content or sizes give null rather than an exception.
            return null;
        }
        // Reads width x height cells of the matrix, one per pixel, black where the cell is set.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // A bitmap built from a pixel array is immutable, so the logo is drawn on a mutable
            // copy.
            Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The logo is scaled to a square a fifth of the shorter side; for 500x500 that is 100
            // px, drawn from (200, 200).
            int size = Math.min(width, height) / 5;
            Bitmap scaled = Bitmap.createScaledBitmap(logo, size, size, true);
            new Canvas(result).drawBitmap(scaled, (width - size) / 2f, (height - size) / 2f, null);
            return result;
        }
        return bitmap;
    }

    /** Reads the code in the picture at path and tells the callback what it says. */
    public static void decodeFile(String path, ScanCallback callback) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        // A null path, an unreadable file and a picture without a code all end in onReadError.
        String text = bitmap == null ? null : decode(bitmap);
        if (text == null) {
            callback.onReadError();
        } else {
            callback.onAnalyzeSuccess(bitmap, text);
        }
    }

    public static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // Any exception, such as no code found or a checksum or format error, returns null.
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** A scanner opens with the torch off. */
    public static void init(Context context) {
        setTorchEnabled(context, false);
    }

    public static void toggleTorch(Context context) {
        setTorchEnabled(context, !torchOn);
    }

    public static void setTorchEnabled(Context context, boolean enabled) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first camera that reports a flash is switched; with none, nothing changes,
            // not even torchOn.
            for (String id : manager.getCameraIdList()) {
                Boolean hasFlash = manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(hasFlash)) {
                    manager.setTorchMode(id, enabled);
                    torchOn = enabled;
                    return;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException | NullPointerException e) {
            // A failed switch, including one on a camera that is in use, records the torch as off.
            torchOn = false;
        }
    }

    public static void showPermissionDeniedDialog(Context context) {
        // Builds the dialog and shows it at once; nothing is returned to the caller.
        DialogUtils.showMessageDialog(context,
                LanguageUtil.getLocalizedString(context, R.string.request_camera),
                LanguageUtil.getLocalizedString(context, R.string.common_affirm), null).show();
    }
}
