/*
 * Converts between bytes and Base64 text. Encoding packs each 3 bytes into 24 bits and writes four
 * 6-bit symbols. Decoding reverses this through a table indexed by character code. The short
 * overloads use the standard alphabet with '=' padding, and the longer ones take another alphabet
 * or table. Both directions run whole groups through a loop, then handle a 1- or 2-byte tail on
 * its own, and encoding leaves out padding when the pad character is 0.
 */
package com.lambdaworks.a;

import java.util.Arrays;

public class Base64 {
    private static final char PAD = '=';
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Maps a character code below 128 to its 6-bit value, or to -1 for characters outside the
     * alphabet.
     */
    private static final int[] DECODE_TABLE = new int[128];
    static {
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
        // The pad maps to 0, so a padded final group decodes with zero low bits.
        DECODE_TABLE[PAD] = 0;
    }

    public static byte[] decode(char[] encoded) {
        return decode(encoded, DECODE_TABLE, PAD);
    }

    public static byte[] decode(char[] encoded, int[] decodeTable, char padChar) {
        int i;
        if (encoded.length == 0) {
            return new byte[0];
        }
        // Each symbol carries 6 bits, so four symbols give 3 bytes. For example, 8 chars give
        // 48>>3 = 6, one trailing pad cuts that to 5, and two pads cut it to 4.
        int outLength = encoded.length * 6 >> 3;
        if (encoded[encoded.length - 1] == padChar) {
            outLength = encoded[encoded.length - 2] == padChar ? outLength - 2 : outLength - 1;
        }
        byte[] out = new byte[outLength];
        i = 0;
        // Only full 3-byte groups go through the loop. For "TWE=" outLength is 2, so this is 0 and
        // both bytes come from the tail switch.
        int wholeGroupBytes = outLength / 3 * 3;
        int eIndex = 0;
        int oIndex = 0;
        while (oIndex < wholeGroupBytes) {
            int iIndex = eIndex + 1;
            int decoded = decodeTable[encoded[eIndex]] << 18;
            eIndex = iIndex + 1;
            decoded |= decodeTable[encoded[iIndex]] << 12;
            iIndex = eIndex + 1;
            decoded |= decodeTable[encoded[eIndex]] << 6;
            eIndex = iIndex + 1;
            decoded |= decodeTable[encoded[iIndex]];
            iIndex = oIndex + 1;
            out[oIndex] = (byte) (decoded >> 16);
            oIndex = iIndex + 1;
            out[iIndex] = (byte) (decoded >> 8);
            iIndex = oIndex + 1;
            out[oIndex] = (byte) decoded;
            oIndex = iIndex;
        }
        if (oIndex < out.length) {
            i = 0;
            // The cases fall through on purpose, so each symbol present adds its 6 bits, and case
            // 4 starts by assigning, which clears i. Unpadded "TWE" leaves 3 symbols, which fill
            // bits 23..6, and the loop below writes two bytes from them.
            switch(encoded.length - eIndex) {
                case 4:
                    i = 0 | decodeTable[encoded[eIndex + 3]];
                case 3:
                    i |= decodeTable[encoded[eIndex + 2]] << 6;
                case 2:
                    i |= decodeTable[encoded[eIndex + 1]] << 12;
                case 1:
                    i |= decodeTable[encoded[eIndex]] << 18;
                default:
                    int shift = 16;
                    // Writes the top byte first and then the next, stopping at out.length, so bits
                    // from pad symbols never reach the output.
                    for (int iIndex = oIndex; iIndex < out.length; iIndex++) {
                        out[iIndex] = (byte) (i >> shift);
                        shift -= 8;
                    }
            }
        }
        return out;
    }

    public static char[] encode(byte[] data) {
        return encode(data, ALPHABET, PAD);
    }

    public static char[] encode(byte[] data, boolean padded) {
        return encode(data, ALPHABET, padded ? PAD : (char) 0);
    }

    public static char[] encode(byte[] data, char[] alphabet, char padChar) {
        int i;
        if (data.length == 0) {
            return new char[0];
        }
        int wholeGroupBytes = data.length / 3 * 3;
        // Rounds up to whole 4-char groups, so 5 bytes give ((4/3)+1)<<2 = 8. Without padding, 3 -
        // 2 = 1 is taken off, giving 7.
        int outLength = ((data.length - 1) / 3 + 1) << 2;
        int remainder = data.length - wholeGroupBytes;
        if (padChar == 0 && remainder > 0) {
            outLength -= 3 - remainder;
        }
        char[] out = new char[outLength];
        i = 0;
        int oIndex = 0;
        while (i < wholeGroupBytes) {
            int bits = ((data[i] & 255) << 16) | ((data[i + 1] & 255) << 8) | (data[i + 2] & 255);
            i += 3;
            int oIndex2 = oIndex + 1;
            out[oIndex] = alphabet[(bits >>> 18) & 63];
            oIndex = oIndex2 + 1;
            out[oIndex2] = alphabet[(bits >>> 12) & 63];
            oIndex2 = oIndex + 1;
            out[oIndex] = alphabet[(bits >>> 6) & 63];
            oIndex = oIndex2 + 1;
            out[oIndex2] = alphabet[bits & 63];
        }
        if (remainder > 0) {
            // The 8 or 16 tail bits are placed at the top of an 18-bit value, so 6-bit slices can
            // read them, and the last slice is zero-filled.
            int bits = (data[i] & 255) << 10;
            if (remainder == 2) {
                bits |= (data[i + 1] & 255) << 2;
            }
            int oIndex2 = oIndex + 1;
            out[oIndex] = alphabet[(bits >>> 12) & 63];
            oIndex = oIndex2 + 1;
            out[oIndex2] = alphabet[(bits >>> 6) & 63];
            if (remainder == 2) {
                oIndex2 = oIndex + 1;
                out[oIndex] = alphabet[bits & 63];
                oIndex = oIndex2;
            }
            // One leftover byte leaves two of the four slots empty and two leftover bytes leave
            // one, hence the extra pad for remainder 1.
            if (padChar != 0) {
                if (remainder == 1) {
                    oIndex2 = oIndex + 1;
                    out[oIndex] = padChar;
                    oIndex = oIndex2;
                }
                out[oIndex] = padChar;
            }
        }
        return out;
    }
}
