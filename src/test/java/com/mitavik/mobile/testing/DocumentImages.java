package com.mitavik.mobile.testing;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Test images of a bright document (a convex quadrangle) on a dark background, as an ARGB bitmap
 * or as an NV21 camera frame.
 */
public final class DocumentImages {
    public static final int BACKGROUND = 0xFF202020;
    public static final int DOCUMENT = 0xFFF0F0F0;

    private DocumentImages() {
    }

    /** Corners in order bottom-left, top-left, top-right, bottom-right. */
    public static boolean inside(Point[] corners, int x, int y) {
        for (int i = 0; i < 4; i++) {
            Point a = corners[i];
            Point b = corners[(i + 1) % 4];
            long cross = (long) (b.x - a.x) * (y - a.y) - (long) (b.y - a.y) * (x - a.x);
            if (cross < 0) {
                return false;
            }
        }
        return true;
    }

    public static Bitmap bitmap(int width, int height, Point[] corners) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = inside(corners, x, y) ? DOCUMENT : BACKGROUND;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The same picture as a grey NV21 frame written into the given array. */
    public static void nv21(byte[] frame, int width, int height, Point[] corners) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (inside(corners, x, y) ? 0xF0 : 0x20);
            }
        }
        for (int i = width * height; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
    }
}
