/*
 * Callback that receives a single byte-array result.
 */
package com.dalsabex.libproject.callback;

public interface ByteArrayCallback {

    void onResult(byte[] result);
}
