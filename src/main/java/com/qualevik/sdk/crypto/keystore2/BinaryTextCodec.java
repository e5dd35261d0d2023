package com.qualevik.sdk.crypto.keystore2;

import android.util.Base64;

/**
 * Binary key material as preference text (Base64, no line breaks) and back.
 */
public class BinaryTextCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
