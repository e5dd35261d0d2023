package com.alrodor.sdklibrary.callback;

public interface ResultCallback {
    void onStart();

    void onResult(Object object);

    void onSuccess(String traceId, String resultCode);

    void onComplete();

    void onFailure(String traceId, String resultCode);

    /** One uploaded file's id (file uploads only). */
    default void onFileUploaded(String fileId) {
    }
}
