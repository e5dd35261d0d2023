/*
 * Receives each outcome, tagged with the command number carried by the request's builder.
 */
package com.dalsabex.libproject.model;

/**
 * 描述 :    主要是用来回传给UI界面的
 */

public interface ResultCallback {
    void onSuccess(int command, Object t);

    void onError(int command, String errorCode, String errorMessage);
}
