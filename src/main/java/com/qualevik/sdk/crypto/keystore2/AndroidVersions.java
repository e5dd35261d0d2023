package com.qualevik.sdk.crypto.keystore2;

import android.os.Build;

/**
 * Platform version checks for the keystore features: the key store with KeyGenParameterSpec from
 * Marshmallow (23), key attestation from Nougat (24).
 */
public class AndroidVersions {

    public static boolean isMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
