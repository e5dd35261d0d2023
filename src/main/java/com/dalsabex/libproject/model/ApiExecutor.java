/*
 * Sends requests described by an ApiBuilder through HttpClientManager and routes each outcome to a
 * ResultCallback. Subclasses fill the builder and then call sendJsonRequest for JSON posts or
 * sendFormRequest for uploads with image bytes. Both tag results with the builder's command
 * number. A builder of type 2 marks a log call whose outcomes the JSON path discards, which lets
 * such calls pass no callback.
 */
package com.dalsabex.libproject.model;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalsabex.libproject.model.basebean.ApiBuilder;
import com.dalsabex.libproject.http.HttpClientManager;
import com.dalsabex.libproject.http.ProgressHudManager;
import com.dalsabex.libproject.http.callback.RequestCallback;

public abstract class ApiExecutor {
    //  post json method
    protected void sendJsonRequest(final ApiBuilder builder, final ResultCallback callback) {
        // The context is the activity callback itself, else a fragment callback's activity, else
        // the builder's own; a null callback falls through to the builder.
        final Context context;
        if (callback instanceof AppCompatActivity)
            context = (AppCompatActivity) callback;
        else if (callback instanceof Fragment)
            context = ((Fragment) callback).getActivity();
        else
            context = builder.getContext();
        HttpClientManager.newJsonPostRequest()
                .setUrl(builder.getUrl())
                .setBody(builder.getJson())
                .setApiName(builder.getMethod())
                .buildRequest().execute(new RequestCallback() {
            @Override
            public void onStart() {
                // A context is required only when a dialog is requested, and its absence fails the
                // request at start with a NullPointerException.
                if (builder.isShowDialog()) {
                    if (context == null) {
                        throw new NullPointerException("context is null");
                    }
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onSuccess(final Object data) {
                // Log calls send with a null callback, so every outcome must stop here before
                // reaching it.
                if (builder.getType() == 2) { //  for log call
                    return;
                }
                // Success and error are posted to the client manager's handler, so the callback
                // runs on that handler's thread rather than the one delivering the response.
                HttpClientManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(builder.getCommand(), data);
                    }
                });
            }

            @Override
            public void onError(final String errorCode, final String errorMessage) {
                if (builder.getType() == 2) { //  for log call
                    return;
                }
                HttpClientManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(builder.getCommand(), errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                // The progress HUD is dismissed on any failure, log calls included, and the
                // callback is then invoked directly rather than posted.
                ProgressHudManager.getInstance().dismiss();
                if (builder.getType() == 2) { //  for log call
                    return;
                }
                callback.onError(builder.getCommand(), errorCode, errorMessage);
            }
        });
    }

    //  post img method
    protected void sendFormRequest(final ApiBuilder builder, final ResultCallback callback) {
        // Uploads form fields from the builder's arguments together with its image bytes and
        // request data.
        HttpClientManager.newFileUploadRequest()
                .setUrl(builder.getUrl())
                .setFormFields(builder.getArguments())
                .setFileBytes(builder.getImgByte())
                .setRequestData(builder.getData())
                .buildRequest().execute(new RequestCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onSuccess(final Object data) {
                if(builder.getType() == 2){ //  for log call
                    return;
                }
                HttpClientManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(builder.getCommand(), data);
                    }
                });
            }

            @Override
            public void onError(final String errorCode, final String errorMessage) {
                if (builder.getType() == 2) { //  for log call
                    return;
                }
                // Errors here go to the callback directly on the delivering thread; only success
                // is posted to the handler.
                callback.onError(builder.getCommand(), errorCode, errorMessage);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                // Failures are reported here for every builder type, with no log-call check.
                callback.onError(builder.getCommand(), errorCode, errorMessage);
            }
        });
    }
}
