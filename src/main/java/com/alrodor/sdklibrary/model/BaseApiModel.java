/*
 * Sends API requests described by an ApiBuilder through HttpClientManager and passes the outcome
 * to a model ResultCallback, tagged with the builder's command. postJson sends a JSON body and can
 * show a loading dialog. postMultipart sends form parameters plus file bytes. In both, a builder
 * type of 2 silences the result and failure paths that check it, which is what lets
 * fire-and-forget requests pass a null callback. Results are posted to the client's handler before
 * they reach the callback, while some failure paths call back directly on the network layer's
 * thread.
 */
package com.alrodor.sdklibrary.model;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alrodor.sdklibrary.net.HttpClientManager;
import com.alrodor.sdklibrary.net.LoadingManager;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;

public abstract class BaseApiModel {

    /**
     * Picks the context for the loading dialog. It is the callback itself when that is an
     * activity, or the fragment's activity when it is a fragment, which is null if the fragment is
     * not attached. Otherwise it is the context carried by the builder.
     */
    protected void postJson(ApiBuilder builder, ResultCallback callback) {

        Context context;
        if (callback instanceof AppCompatActivity) {
            context = (AppCompatActivity) callback;
        } else if (callback instanceof Fragment) {
            Fragment mFragment = (Fragment) callback;
            context = mFragment.getActivity();
        } else {
            context = builder.getContext();
        }

        // Builds a JSON request from the builder's url and JSON body, with its method as the API
        // name, then enqueues it with an anonymous network-layer callback that adapts each event.
        HttpClientManager.newJsonRequest().setUrl(builder.getUrl())
                .setBody(builder.getJson())
                .setApiName(builder.getMethod())
                .build()
                .enqueue(new com.alrodor.sdklibrary.callback.ResultCallback() {
                    @Override
                    public void onStart() {
                        // The dialog is shown only when the builder asks for it. A missing context
                        // then throws NullPointerException from onStart rather than reaching
                        // LoadingManager.
                        if (builder.isShowDialog()) {
                            //开始任务，弹出转圈
                            if (context == null) {
                                throw new NullPointerException("context is null");
                            }
                            LoadingManager.getInstance().show(context);
                        }
                    }

                    @Override
                    public void onResult(final Object ret) {
                        // Type 2 drops the result. This is why sendEvent and sendLog can pass a
                        // null callback. The dialog is not dismissed here; onComplete does that.
                        if (builder.getType() == 2) {
                            return;
                        }
                        // Posting to the client's handler delivers the result on that handler's
                        // thread, not on the thread running this network callback.
                        HttpClientManager.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(builder.getCommand(), ret);
                            }
                        });
                    }

                    @Override
                    public void onRejected(final String error, final String msg) {
                        // Dismisses before the type check, so a rejected type 2 request still
                        // clears any spinner.
                        LoadingManager.getInstance().dismiss();

                        if (builder.getType() == 2) {
                            return;
                        }

                        // Unlike onFailure, this path calls back on the current thread without
                        // going through the handler.
                        callback.onFailure(builder.getCommand(), error, msg);
                    }

                    @Override
                    public void onComplete() {
                        // Closes the spinner that onStart may have shown.
                        LoadingManager.getInstance().dismiss();
                    }

                    @Override
                    public void onFailure(final String error, final String msg) {
                        // Failures of type 2 are dropped like results. Other failures are posted
                        // through the handler with the builder's command.
                        if (builder.getType() == 2) {
                            return;
                        }
                        HttpClientManager.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(builder.getCommand(), error, msg);
                            }
                        });

                    }
                });
    }

    /**
     * Shows no dialog. onRejected does not check type, so a callback is needed even for type 2.
     * onFailure calls back directly, not through the handler.
     */
    protected void postMultipart(ApiBuilder builder, ResultCallback callback) {
        // Builds a multipart request from the builder's url, with its arguments map as form fields
        // and its image bytes as the file part.
        HttpClientManager.newMultipartRequest().setUrl(builder.getUrl())
                .setFormParams(builder.getArguments())
                .setFileData(builder.getImgByte())
                .build()
                .enqueue(new com.alrodor.sdklibrary.callback.ResultCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(final Object ret) {
                        if (builder.getType() == 2) {
                            return;
                        }
                        HttpClientManager.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(builder.getCommand(), ret);
                            }
                        });
                    }

                    @Override
                    public void onRejected(String error, final String msg) {
                        LoadingManager.getInstance().dismiss();
                        callback.onFailure(builder.getCommand(), error, msg);
                    }

                    @Override
                    public void onFileUploaded(final String fileId) {
                        // The uploaded file's id goes through onResult, so it reaches the callback
                        // as ret via the handler, or is dropped for type 2. uploadImage always
                        // sets type 1.
                        onResult(fileId);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onFailure(final String error, final String msg) {
                        if (builder.getType() == 2) {
                            return;
                        }
                        callback.onFailure(builder.getCommand(), error, msg);
                    }
                });
    }
}
