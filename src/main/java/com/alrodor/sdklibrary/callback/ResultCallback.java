package com.alrodor.sdklibrary.callback;

public interface ResultCallback {
    void onStart();

    void onResult(Object object);

    void onRejected(String errorCode, String errorMsg);

    void onComplete();

    void onFailure(String errorCode, String errorMsg);

    /** One uploaded file's id (file uploads only). */
    default void onFileUploaded(String fileId) {
    }
}
