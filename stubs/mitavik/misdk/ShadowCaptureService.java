/*
 * Stand-in binding for the native frame conversion of com.mitavik.mobile.rtr.CaptureService (in
 * libmitavik-mi-sdk.so), done by NativeEngine.
 */
package mitavik.misdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(className = "com.mitavik.mobile.rtr.CaptureService", isInAndroidSdk = false)
public class ShadowCaptureService {
    @Implementation
    protected void nativeFillBufferFromYUV(ByteBuffer resultBuffer, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                           int lumaSize) {
        NativeEngine.fillNv21(resultBuffer, y, u, v, lumaSize);
    }
}
