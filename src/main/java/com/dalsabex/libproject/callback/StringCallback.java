/*
 * Callback that receives a single string result.
 */
package com.dalsabex.libproject.callback;

public interface StringCallback {

    void onResult(String result);
}
