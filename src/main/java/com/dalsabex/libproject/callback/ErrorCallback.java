/*
 * Callback that reports either plain success with no value or failure with a Throwable.
 */
package com.dalsabex.libproject.callback;

public interface ErrorCallback {

     void onSuccess();

     void onError(Throwable ex);
}
