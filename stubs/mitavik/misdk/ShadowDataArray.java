/*
 * Stand-in binding for the native methods of com.mitavik.mobile.ocr4.DataArray (part of the native
 * imaging engine libmitavik-mi-sdk.so): the array lives in NativeEngine.
 */
package mitavik.misdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;

@Implements(className = "com.mitavik.mobile.ocr4.DataArray", isInAndroidSdk = false)
public class ShadowDataArray {
    @RealObject
    private Object realArray;

    @Implementation
    protected boolean create(int size) {
        // Here the pointer field receives a key into NativeEngine's Java map rather than a native
        // address; a negative size yields 0, so create returns false.
        long handle = NativeEngine.createArray(size);
        setPointer(handle);
        return handle != 0;
    }

    @Implementation
    protected void pushChunk(byte[] chunk, int count) {
        NativeEngine.pushChunk(getPointer(), chunk, count);
    }

    @Implementation
    protected void free() {
        NativeEngine.freeArray(getPointer());
        setPointer(0);
    }

    private Field pointerField() throws ReflectiveOperationException {
        Field field = realArray.getClass().getDeclaredField("pointerToNativeArray");
        field.setAccessible(true);
        return field;
    }

    private long getPointer() {
        try {
            return pointerField().getLong(realArray);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPointer(long pointer) {
        try {
            pointerField().setLong(realArray, pointer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
