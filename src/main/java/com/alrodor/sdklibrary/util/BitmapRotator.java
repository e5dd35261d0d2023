/*
 * Rotates bitmaps about their centre into new bitmaps.
 */
package com.alrodor.sdklibrary.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapRotator {

    /** A new bitmap turned by degrees (negative = anticlockwise). */
    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The true flag filters the turned pixels; for angles that are not multiples of 90 the
        // result grows to hold the corners.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
