/*
 * Little-endian encoders that write the low byte first.
 */
package com.qualevik.fido.client.sdk.tlv;

/**
 * Little-endian integer encodings used by UAF TLV structures.
 */
public class ByteUtils {
    private ByteUtils() {
    }

    /**
     * Keeps only the low 16 bits: 0x3E01 gives {0x01, 0x3E}, and 0x12345 gives {0x45, 0x23}.
     */
    public static byte[] toUInt16Bytes(int value) {
        return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
    }

    public static byte[] toUInt32Bytes(int value) {
        return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF) };
    }
}
