/*
 * Keeps one OkHttpClient that every request here runs on, created on first use with 15-second
 * timeouts. GetBuilder and PostFormBuilder collect a URL, params and headers and build a
 * RequestCall, which runs on the shared client either blocking or queued, with queued results
 * posted to the main thread. The static get/post that take a Context first run a
 * DownloadCertManager task for the URL and send only when it completes; its failure outcomes go to
 * callback.onError, or to onCertNonExist for a BOCExternalCallback. setTimeOut and pinToKeyStore
 * replace the shared client through newBuilder, and RequestCall looks the client up each time it
 * runs, so a change reaches only calls executed afterwards.
 */
package com.nortato;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortato.http.callback.BOCExternalCallback;
import com.nortato.okhttp.callback.Callback;
import com.nortato.okhttp.https.HttpsManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The shared HTTP client of the launch flow and the host app. pinToKeyStore(KeyStore) pins it to a trusted key
 * store; get/post(context, ...) first make sure the server's domain has a certificate
 * (DownloadCertManager), the builders get()/post() send straight away.
 */
public class OkHttpUtils {

    /**
     * Created by getInstance; the three timeouts feed baseBuilder when that first instance is
     * built, defaulting to 15000 ms each.
     */
    private static OkHttpUtils instance;
    private static long connectTimeout = 15000L;
    private static long readTimeout = 15000L;
    private static long writeTimeout = 15000L;

    /**
     * Replaced, never changed in place, by setTimeOut and pinToKeyStore; RequestCall reads it
     * again on every execute.
     */
    private OkHttpClient okHttpClient;
    /**
     * Queued results are posted through this main-looper Handler, so callback.onResponse and
     * onError run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils() {
        okHttpClient = baseBuilder().build();
    }

    /**
     * synchronized so that two threads asking at the same moment for the first time still share
     * one instance.
     */
    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /**
     * Used only by the constructor; later changes go through newBuilder on the current client
     * instead.
     */
    private static OkHttpClient.Builder baseBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
    }

    /** Timeouts in milliseconds for the client the next calls use. */
    public static void setTimeOut(long connect, long read, long write) {
        // Stored before getInstance so that an instance this call happens to create already starts
        // with the new values.
        connectTimeout = connect;
        readTimeout = read;
        writeTimeout = write;
        OkHttpUtils utils = getInstance();
        // newBuilder keeps everything else the current client has, such as an SSL socket factory
        // from pinToKeyStore, and swaps only the timeouts.
        utils.okHttpClient = utils.okHttpClient.newBuilder()
                .connectTimeout(connect, TimeUnit.MILLISECONDS)
                .readTimeout(read, TimeUnit.MILLISECONDS)
                .writeTimeout(write, TimeUnit.MILLISECONDS)
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** Pins the shared client to the certificates of the key store. */
    public void pinToKeyStore(KeyStore trustedKeyStore) {
        // A null key store leaves the current client as it is.
        if (trustedKeyStore == null) {
            return;
        }
        HttpsManager.SSLParams params = HttpsManager.getSSLParams(trustedKeyStore);
        // When HttpsManager gives no params, the client is left unchanged; otherwise the new
        // client keeps the earlier timeouts and adds the socket factory and trust manager.
        if (params != null) {
            okHttpClient = okHttpClient.newBuilder()
                    .sslSocketFactory(params.sSLSocketFactory, params.trustManager)
                    .build();
        }
    }

    /**
     * These builders send straight away, with no DownloadCertManager step.
     */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /**
     * The request is built before the certificate task starts, so a malformed URL throws here,
     * before DownloadCertManager is touched.
     */
    public static void get(Context context, String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        afterCertCheck(context, url, get().url(url).params(params).headers(headers).build(), callback);
    }

    public static void post(Context context, String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        afterCertCheck(context, url, post().url(url).params(params).headers(headers).build(), callback);
    }

    /**
     * The request is sent only from onComplete; each failure outcome ends in exactly one error
     * hook and the request is never sent.
     */
    private static void afterCertCheck(Context context, String url, final RequestCall call, final Callback callback) {
        DownloadCertManager.init(context);
        DownloadCertManager.runTask(url, new DownloadCertManager.CertDownloadCallback() {
            @Override
            public void onComplete() {
                call.execute(callback);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(call.request, e);
            }

            @Override
            public void onCertsReady(List<Certificate> certificateList) {
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(call.request, e);
            }

            @Override
            public void onCertsUntrusted() {
                // Wrapped as SSLPeerUnverifiedException, so a BOCExternalCallback's onError routes
                // it to onCertMatchFail.
                callback.onError(call.request, new SSLPeerUnverifiedException("certificate list not trusted"));
            }

            @Override
            public void onCertNonExist() {
                // A BOCExternalCallback gets its own hook; any other callback gets onError with an
                // SSLPeerUnverifiedException naming the request's host.
                if (callback instanceof BOCExternalCallback) {
                    ((BOCExternalCallback) callback).onCertNonExist();
                } else {
                    callback.onError(call.request, new SSLPeerUnverifiedException("no certificate for " + call.request.url().host()));
                }
            }
        });
    }

    /**
     * The self type B lets each chained setter return the concrete builder, so
     * post().url(u).params(p) is still a PostFormBuilder and build() makes a form POST.
     */
    public abstract static class RequestBuilder<B extends RequestBuilder<B>> {
        protected String url;
        protected Map<String, String> params;
        protected Map<String, String> headers;

        @SuppressWarnings("unchecked")
        public B url(String url) {
            this.url = url;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B params(Map<String, String> params) {
            // The map is kept by reference, not copied, so changes to it before build() are still
            // sent.
            this.params = params;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B headers(Map<String, String> headers) {
            this.headers = headers;
            return (B) this;
        }

        /**
         * Entries with a null key or value are skipped; header() replaces an earlier value of the
         * same name, so each name is sent once.
         */
        protected Request.Builder requestBuilder() {
            Request.Builder builder = new Request.Builder();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        builder.header(e.getKey(), e.getValue());
                    }
                }
            }
            return builder;
        }

        public abstract RequestCall build();
    }

    /** GET with the params in the query string. */
    public static class GetBuilder extends RequestBuilder<GetBuilder> {
        @Override
        public RequestCall build() {
            HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        httpUrl.addQueryParameter(e.getKey(), e.getValue());
                    }
                }
            }
            return new RequestCall(requestBuilder().url(httpUrl.build()).get().build());
        }
    }

    /** POST with the params as a form. */
    public static class PostFormBuilder extends RequestBuilder<PostFormBuilder> {
        @Override
        public RequestCall build() {
            // With null or empty params the body is an empty form, and the request is still a
            // POST.
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        form.add(e.getKey(), e.getValue());
                    }
                }
            }
            return new RequestCall(requestBuilder().url(url).post(form.build()).build());
        }
    }

    /** One built request, run through the shared client. */
    public static class RequestCall {
        /**
         * Also read directly by OkHttpUtils.afterCertCheck to report which request failed.
         */
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public Request getRequest() {
            return request;
        }

        /**
         * Blocking, so it must not run on Android's main thread; the caller must close the
         * Response, and a non-2xx status is returned, not thrown.
         */
        public Response execute() throws IOException {
            return getInstance().getOkHttpClient().newCall(request).execute();
        }

        @SuppressWarnings("unchecked")
        public void execute(final Callback callback) {
            final Handler handler = getInstance().mainHandler;
            if (callback != null) {
                callback.onBefore(request);
            }
            getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // With no callback, a failure is simply dropped.
                    if (callback == null) return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(request, e);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Even with no callback the response is closed so its connection is freed.
                    if (callback == null) {
                        response.close();
                        return;
                    }
                    try {
                        // A non-2xx status becomes an IOException so it reaches onError, e.g. a
                        // 404 gives "HTTP 404 for " followed by the URL.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " for " + request.url());
                        }
                        // Parsing runs here on the background thread, before the switch to the
                        // main thread; an exception from it goes to onError as well.
                        final Object result = callback.parseNetworkResponse(response);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result);
                            }
                        });
                    } catch (final Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(request, e);
                            }
                        });
                    } finally {
                        // Closed right after parsing, so parseNetworkResponse must read everything
                        // it needs from the body before it returns.
                        response.close();
                    }
                }
            });
        }
    }
}
