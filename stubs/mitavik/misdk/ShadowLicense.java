/*
 * Stand-in binding for the licence check of com.mitavik.mobile.rtr.License (native, in
 * libmitavik-mi-sdk.so): NativeEngine accepts no licence, so the engine refuses to load.
 */
package mitavik.misdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mitavik.mobile.rtr.License", isInAndroidSdk = false)
public class ShadowLicense {
    @Implementation
    protected static boolean nativeSetLicenseData(Object privateContext, long licenseDataRawPointer,
                                                  String licenseFilePath, Object applicationContext) {
        return NativeEngine.setLicenseData(licenseDataRawPointer);
    }

    @Implementation
    protected static boolean nativeSetLicenseDataMSDK4(Object privateContext, long licenseDataRawPointer,
                                                       String licenseFilePath, Object applicationContext) {
        return NativeEngine.setLicenseData(licenseDataRawPointer);
    }
}
