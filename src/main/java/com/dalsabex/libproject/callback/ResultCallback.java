/*
 * Callback reporting a start, integer progress and a completion with three byte arrays and a
 * message.
 */
package com.dalsabex.libproject.callback;

public interface ResultCallback {

        void onStart();

        void onProgress(final int progress);

        void onComplete(byte[] bfmpData, byte[] imageData, byte[] dmData,String resMsg);
}
