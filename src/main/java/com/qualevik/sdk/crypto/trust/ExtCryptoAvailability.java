/*
 * Checks by reflection whether the com.hypr.crypto.Trust class can be loaded.
 */
package com.qualevik.sdk.crypto.trust;

public class ExtCryptoAvailability {

    public static boolean isExtCryptoAvailable() {
        try {
            Class.forName("com.hypr.crypto.Trust");
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }
}
