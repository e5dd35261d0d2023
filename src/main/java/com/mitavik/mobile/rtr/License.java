/*
 * Pushes license data supplied by a subclass into native code and records success in a
 * process-wide flag. loadLicense reads the data from getLicenseData. When a private context is
 * given, it registers the data through nativeSetLicenseDataMSDK4 first. It then always registers
 * the data with the application context. Only after every step succeeds does it set the flag that
 * isLoaded reports. Any failure, including Engine.LicenseException, is rethrown unchanged.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.DataArray;

public abstract class License {

    /**
     * The lock belongs to each instance while the loaded flag is static, so calls on different
     * License objects are not serialized against each other.
     */
    private final Object _loadLicenseLock = new Object();
    private static boolean _isLicenseLoaded;

    /**
     * Checks if the license was already set.
     *
     * @return Returns <code>true</code> if the license data was set with
     * loadLicense() method. Otherwise, returns <code>false</code>.
     */
    public static final boolean isLoaded() {
		return _isLicenseLoaded;
    }

    private static final native boolean nativeSetLicenseData(Object privateContext,
			long licenseDataRawPointer, String licenseFilePath, Object applicationContetx);

    private static final native boolean nativeSetLicenseDataMSDK4(Object privateContext,
			long licenseDataRawPointer, String licenseFilePath, Object applicationContetx);

    /**
   	 * Close the license instance
   	 */
	public abstract void close();

    protected abstract DataArray getLicenseData();

    /**
     * Loads the license.
     */
    public final void loadLicense(final Object privateContext, Context applicationContext) {
        try {
            synchronized (_loadLicenseLock) {
                final DataArray data = getLicenseData();
                if (data == null)
                {
                    throw new Engine.LicenseException(new NullPointerException("getLicenseData() returned null"));
                }
                if(null != privateContext)
                {
                    if(!nativeSetLicenseDataMSDK4(privateContext, data.getPointerToNativeArray(), null, applicationContext)) {
                        throw new Engine.LicenseException();
                    }
                }
                boolean suc = nativeSetLicenseData(applicationContext, data.getPointerToNativeArray(), null, applicationContext);
                if (!suc)
                    throw new Engine.LicenseException();
                _isLicenseLoaded = true;
            }
        } catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
