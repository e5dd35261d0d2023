package com.dalsabex.libproject.http.callback;

public interface RequestCallback {

    void onStart();

    void onFinish();

    void onProgress(float progress);

    void onSuccess(Object data);

    /** The request was refused before it was sent. */
    void onError(String errorCode, String errorMessage);

    void onFailure(String errorCode, String errorMessage);
}
