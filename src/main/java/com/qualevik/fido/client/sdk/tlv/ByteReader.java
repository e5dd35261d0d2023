/*
 * Cursor over a byte array: each read advances the position, and a read past the end throws
 * EOFException without moving it. The array is kept by reference, not copied.
 */
package com.qualevik.fido.client.sdk.tlv;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads little-endian values from a byte array.
 */
public class ByteReader {
    private final byte[] data;
    private int position;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public boolean hasMore() {
        return position < data.length;
    }

    public int readUInt16() throws IOException {
        byte[] b = readBytes(2);
        // Low byte first: bytes 0x01, 0x3E give 0x3E01.
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
    }

    public byte[] readBytes(int length) throws IOException {
        if (length < 0 || position + length > data.length) {
            throw new EOFException("TLV data truncated at " + position);
        }
        byte[] out = new byte[length];
        System.arraycopy(data, position, out, 0, length);
        position += length;
        return out;
    }
}
