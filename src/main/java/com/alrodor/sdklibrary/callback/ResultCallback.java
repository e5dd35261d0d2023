package com.alrodor.sdklibrary.callback;

public interface ResultCallback {
    void onStart();

    void onResult(Object object);

    void onSuccess(String traceId, String resultCode);

    void onComplete();

    void onFailure(String traceId, String resultCode);
}
