package com.qualevik.sdk.crypto.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Base implementation for {@link TextCodec}s that adds byte array based decoding and encoding.
 * Data to be decoded cannot be null or empty.
 */
public abstract class AbstractTextCodec implements TextCodec {
    
    public final String decode(byte[] data) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Cannot decode null or empty byte array");
        }
        return decode(new ByteArrayInputStream(data));      
    }
    
    public final byte[] encode(String clearText) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(clearText, bos);
        return bos.toByteArray();
    }
}
