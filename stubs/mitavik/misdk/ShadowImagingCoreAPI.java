/*
 * Stand-in binding for the native methods of com.mitavik.mobile.rtr.ImagingCoreAPI (part of
 * libmitavik-mi-sdk.so): images, boundary detection, crop and rotation run in NativeEngine.
 */
package mitavik.misdk;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

@Implements(className = "com.mitavik.mobile.rtr.ImagingCoreAPI", isInAndroidSdk = false)
public class ShadowImagingCoreAPI {
    @RealObject
    private Object realApi;

    /**
     * Android's direct buffers are backed by an array, and the Java side passes that array's
     * offset; the JVM's direct buffers have none, so arrayOffset would throw. The buffer checks of
     * the Java side are kept and the frame is read from the buffer's start.
     */
    @Implementation
    protected Object loadImage(ByteBuffer buffer, int width, int height, int stride) {
        if (buffer == null)
            throw new IllegalArgumentException("Image buffer is null");
        if (!buffer.isDirect())
            throw new IllegalArgumentException("Image buffer must be allocated with ByteBuffer.allocateDirect");
        if (buffer.limit() == 0)
            throw new IllegalArgumentException("Image buffer is empty");
        long frameHandle = NativeEngine.loadNv21(buffer, buffer.hasArray() ? buffer.arrayOffset() : 0, width, height, stride);
        Bitmap frame = NativeEngine.toBitmap(frameHandle);
        NativeEngine.release(frameHandle);
        try {
            // The converted frame goes to the real loadImage(Bitmap) overload, so whatever that
            // overload builds is returned; the engine's temporary NV21 image is already released.
            return realApi.getClass().getMethod("loadImage", Bitmap.class).invoke(realApi, frame);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected long nativeLoadBitmap(Bitmap bitmap) {
        return NativeEngine.loadBitmap(bitmap);
    }

    @Implementation
    protected long nativeLoadBuffer(ByteBuffer buffer, int arrayOffset, int width, int height, int stride) {
        return NativeEngine.loadNv21(buffer, arrayOffset, width, height, stride);
    }

    @Implementation
    protected int nativeCropImage(long imageHandle, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3,
                                  int documentWidth, int documentHeight) {
        return NativeEngine.crop(imageHandle, new int[]{x0, y0, x1, y1, x2, y2, x3, y3}, documentWidth, documentHeight);
    }

    @Implementation
    protected boolean nativeDetectDocumentBoundary(long imageHandle, int left, int top, int right, int bottom,
                                                   int detectionMode, int[] coords) {
        // detectionMode is ignored here; every mode runs the same border-contrast search.
        return NativeEngine.detectBoundary(imageHandle, left, top, right, bottom, coords);
    }

    @Implementation
    protected boolean nativeDetectDocumentBoundaryWithFullCrop(long imageHandle, int[] coords) {
        NativeEngine.Image image = NativeEngine.image(imageHandle);
        return NativeEngine.detectBoundary(imageHandle, 0, 0, image.width, image.height, coords);
    }

    @Implementation
    protected void nativeRelease(long imageHandle) {
        NativeEngine.release(imageHandle);
    }

    @Implementation
    protected void nativeRotateImage(long imageHandle, int angle) {
        NativeEngine.rotate(imageHandle, angle);
    }

    @Implementation
    protected Bitmap nativeGetResultAsBitmap(long imageHandle) {
        return NativeEngine.toBitmap(imageHandle);
    }
}
