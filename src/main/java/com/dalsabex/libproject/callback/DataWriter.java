/*
 * Callback that receives a byte array together with start and end positions within it.
 */
package com.dalsabex.libproject.callback;

public interface DataWriter {
     void onChunk(byte[] data, int start, int end);
}
