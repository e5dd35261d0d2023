/*
 * A single byte-array-in, byte-array-out transform; CipherFactory returns one.
 */
package com.qualevik.sdk.crypto;

public interface DataCipher {
    byte[] process(byte[] input);
}
