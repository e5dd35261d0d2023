/*
 * Stand-in for the native imaging engine libmitavik-mi-sdk.so that the Java classes of
 * com.mitavik.mobile.rtr and com.mitavik.mobile.ocr4 call through their native methods. It keeps
 * byte arrays and ARGB images in Java memory, finds a document's boundary in an image simply (the
 * region that stands out from the image border), crops a quadrangle to a rectangle, rotates by
 * quarter turns and converts camera frames. It accepts no licence. The Shadow* classes beside it
 * bind the native methods to it under Robolectric.
 */
package mitavik.misdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeEngine {
    /** Smallest part of the sampled pixels that must stand out for a document to count as found. */
    private static final float MIN_FOREGROUND_FRACTION = 0.02f;
    /** Smallest brightness difference from the border that makes a pixel stand out. */
    private static final int MIN_CONTRAST = 40;

    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static final Map<Long, ByteArrayOutputStream> arrays = new HashMap<>();
    private static final Map<Long, Image> images = new HashMap<>();

    private NativeEngine() {
    }

    /** An ARGB image held by the engine. */
    static final class Image {
        int[] pixels;
        int width;
        int height;

        Image(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    // ----- data arrays -----

    static synchronized long createArray(int size) {
        if (size < 0) {
            return 0;
        }
        long handle = nextHandle.incrementAndGet();
        arrays.put(handle, new ByteArrayOutputStream(size));
        return handle;
    }

    static synchronized void pushChunk(long handle, byte[] chunk, int count) {
        ByteArrayOutputStream array = arrays.get(handle);
        if (array == null) {
            throw new IllegalStateException("No such array");
        }
        array.write(chunk, 0, count);
    }

    static synchronized void freeArray(long handle) {
        arrays.remove(handle);
    }

    static synchronized byte[] arrayData(long handle) {
        ByteArrayOutputStream array = arrays.get(handle);
        return array == null ? null : array.toByteArray();
    }

    // ----- licence -----

    /**
     * No licence key exists for the stand-in engine: whatever the data, the check fails.
     */
    static boolean setLicenseData(long licenseDataHandle) {
        return false;
    }

    // ----- images -----

    static synchronized long putImage(Image image) {
        long handle = nextHandle.incrementAndGet();
        images.put(handle, image);
        return handle;
    }

    static synchronized Image image(long handle) {
        Image image = images.get(handle);
        if (image == null) {
            throw new IllegalStateException("Invalid image handle");
        }
        return image;
    }

    static synchronized void release(long handle) {
        images.remove(handle);
    }

    static long loadBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return putImage(new Image(pixels, width, height));
    }

    /**
     * Loads an NV21 frame: luma rows of rowStride bytes, then interleaved V and U at half size.
     */
    static long loadNv21(ByteBuffer buffer, int offset, int width, int height, int rowStride) {
        if (width <= 0 || height <= 0 || rowStride < width) {
            throw new IllegalArgumentException("Wrong image size");
        }
        int[] pixels = new int[width * height];
        int chromaStart = offset + rowStride * height;
        boolean hasChroma = buffer.limit() >= chromaStart + rowStride * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = buffer.get(offset + y * rowStride + x) & 0xFF;
                int v = 128;
                int u = 128;
                if (hasChroma) {
                    int chroma = chromaStart + (y / 2) * rowStride + (x & ~1);
                    v = buffer.get(chroma) & 0xFF;
                    u = buffer.get(chroma + 1) & 0xFF;
                }
                pixels[y * width + x] = yuvToArgb(luma, u, v);
            }
        }
        return putImage(new Image(pixels, width, height));
    }

    private static int yuvToArgb(int y, int u, int v) {
        int r = clamp(Math.round(y + 1.402f * (v - 128)));
        int g = clamp(Math.round(y - 0.344f * (u - 128) - 0.714f * (v - 128)));
        int b = clamp(Math.round(y + 1.772f * (u - 128)));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    static Bitmap toBitmap(long handle) {
        Image image = image(handle);
        return Bitmap.createBitmap(image.pixels.clone(), image.width, image.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Turns the image clockwise by the angle, which must be a multiple of 90 degrees.
     */
    static void rotate(long handle, int angle) {
        if (angle % 90 != 0) {
            throw new IllegalArgumentException("Angle must be a multiple of 90");
        }
        Image image = image(handle);
        int turns = ((angle / 90) % 4 + 4) % 4;
        for (int i = 0; i < turns; i++) {
            int w = image.width;
            int h = image.height;
            int[] turned = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // (x, y) goes to (h - 1 - y, x) in an image h wide.
                    turned[x * h + (h - 1 - y)] = image.pixels[y * w + x];
                }
            }
            image.pixels = turned;
            image.width = h;
            image.height = w;
        }
    }

    // ----- document boundary -----

    /**
     * Finds the document as the pixels whose brightness stands out from the image border, and
     * writes its corners as x,y pairs in the order bottom-left, top-left, top-right, bottom-right
     * (the order of the capture components). Returns false when nothing stands out.
     */
    static boolean detectBoundary(long handle, int left, int top, int right, int bottom, int[] coords) {
        Image image = image(handle);
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(image.width, right);
        bottom = Math.min(image.height, bottom);
        if (right - left < 4 || bottom - top < 4) {
            return false;
        }
        // Border brightness: mean and spread over the outline of the area.
        long sum = 0;
        long sumSquares = 0;
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y : new int[]{top, bottom - 1}) {
                int l = luma(image.pixels[y * image.width + x]);
                sum += l;
                sumSquares += (long) l * l;
                count++;
            }
        }
        for (int y = top; y < bottom; y++) {
            for (int x : new int[]{left, right - 1}) {
                int l = luma(image.pixels[y * image.width + x]);
                sum += l;
                sumSquares += (long) l * l;
                count++;
            }
        }
        float mean = (float) sum / count;
        float spread = (float) Math.sqrt(Math.max(0f, (float) sumSquares / count - mean * mean));
        float threshold = Math.max(MIN_CONTRAST, 3 * spread);

        int step = Math.max(1, Math.min(right - left, bottom - top) / 200);
        long minSum = Long.MAX_VALUE, maxSum = Long.MIN_VALUE, minDiff = Long.MAX_VALUE, maxDiff = Long.MIN_VALUE;
        int[] topLeft = null, bottomRight = null, bottomLeft = null, topRight = null;
        int sampled = 0;
        int found = 0;
        for (int y = top; y < bottom; y += step) {
            for (int x = left; x < right; x += step) {
                sampled++;
                if (Math.abs(luma(image.pixels[y * image.width + x]) - mean) <= threshold) {
                    continue;
                }
                found++;
                long s = (long) x + y;
                long d = (long) x - y;
                if (s < minSum) { minSum = s; topLeft = new int[]{x, y}; }
                if (s > maxSum) { maxSum = s; bottomRight = new int[]{x, y}; }
                if (d < minDiff) { minDiff = d; bottomLeft = new int[]{x, y}; }
                if (d > maxDiff) { maxDiff = d; topRight = new int[]{x, y}; }
            }
        }
        if (found < MIN_FOREGROUND_FRACTION * sampled || topLeft == null) {
            return false;
        }
        int[][] corners = {bottomLeft, topLeft, topRight, bottomRight};
        for (int i = 0; i < 4; i++) {
            coords[2 * i] = corners[i][0];
            coords[2 * i + 1] = corners[i][1];
        }
        return true;
    }

    private static int luma(int argb) {
        return (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
    }

    // ----- crop -----

    /**
     * Cuts the quadrangle (corners bottom-left, top-left, top-right, bottom-right) out to an upright
     * rectangle. Its width is the mean of the top and bottom edges; its height follows the document
     * size when one is given, else the mean of the side edges. Returns the resolution in dots per
     * inch when the document size is in millimetres, else 0.
     */
    static int crop(long handle, int[] corners, int documentWidth, int documentHeight) {
        Image image = image(handle);
        float blx = corners[0], bly = corners[1], tlx = corners[2], tly = corners[3];
        float trx = corners[4], try_ = corners[5], brx = corners[6], bry = corners[7];
        float top = (float) Math.hypot(trx - tlx, try_ - tly);
        float bottom = (float) Math.hypot(brx - blx, bry - bly);
        float leftSide = (float) Math.hypot(blx - tlx, bly - tly);
        float rightSide = (float) Math.hypot(brx - trx, bry - try_);
        int width = Math.max(1, Math.round((top + bottom) / 2));
        int height = documentWidth > 0 && documentHeight > 0
                ? Math.max(1, Math.round(width * (float) documentHeight / documentWidth))
                : Math.max(1, Math.round((leftSide + rightSide) / 2));
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            float v = height == 1 ? 0 : (float) y / (height - 1);
            for (int x = 0; x < width; x++) {
                float u = width == 1 ? 0 : (float) x / (width - 1);
                // Bilinear blend of the four corners.
                float sx = (1 - u) * (1 - v) * tlx + u * (1 - v) * trx + u * v * brx + (1 - u) * v * blx;
                float sy = (1 - u) * (1 - v) * tly + u * (1 - v) * try_ + u * v * bry + (1 - u) * v * bly;
                int px = Math.max(0, Math.min(image.width - 1, Math.round(sx)));
                int py = Math.max(0, Math.min(image.height - 1, Math.round(sy)));
                out[y * width + x] = image.pixels[py * image.width + px];
            }
        }
        image.pixels = out;
        image.width = width;
        image.height = height;
        return documentWidth > 0 ? Math.round(width / (documentWidth / 25.4f)) : 0;
    }

    // ----- camera frames -----

    /**
     * Writes a YUV_420_888 frame as NV21: the luma plane, then V and U interleaved.
     */
    static void fillNv21(ByteBuffer result, ByteBuffer y, ByteBuffer u, ByteBuffer v, int lumaSize) {
        result.clear();
        for (int i = 0; i < lumaSize && i < y.limit(); i++) {
            result.put(y.get(i));
        }
        int chromaCount = lumaSize / 4;
        int pixelStride = v.limit() >= chromaCount * 2 - 1 ? 2 : 1;
        for (int i = 0; i < chromaCount && result.remaining() >= 2; i++) {
            int index = i * pixelStride;
            result.put(index < v.limit() ? v.get(index) : (byte) 128);
            result.put(index < u.limit() ? u.get(index) : (byte) 128);
        }
        result.rewind();
    }
}
