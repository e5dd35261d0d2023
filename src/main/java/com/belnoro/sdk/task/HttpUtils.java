/*
 * Asynchronous HTTP helpers built on OkHttp. Each public request method validates its arguments,
 * builds a fresh client through createClient, adds the caller's headers and enqueues the request,
 * returning the Call so the caller can cancel it. Results come back through StringCallBack (body
 * text or a saved file path) or StreamCallBack (a raw byte stream). postJson posts both of its
 * callbacks to PoolThreads' main executor, and SaveToFileCallback posts its success that way;
 * getString, getStream and uploadFile call back directly on the thread that delivered the
 * response. Argument errors throw IllegalArgumentException synchronously, before anything is sent.
 */
package com.belnoro.sdk.task;

import okhttp3.Call;
import com.belnoro.sdk.net.okhttp.connect.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.lc.commonlib.App;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    /**
     * Text result: onSuccess receives the response body as a string, or, from SaveToFileCallback,
     * the absolute path of the saved file.
     */
    public interface StringCallBack {
        void onFailure(Call call, IOException e);

        void onSuccess(Call call, String s);
    }

    /**
     * Stream result used by getStream; whoever receives the stream is responsible for it.
     */
    public interface StreamCallBack {
        void onFailure(Call call, IOException e);

        void onSuccess(Call call, InputStream inputStream);
    }

    /**
     * Sends jsonString as the POST body with content type application/json. The status code is not
     * checked, so an error response's body also arrives through onSuccess, and onFailure covers
     * only transport errors. With a null callBack the request is still sent and the result is
     * dropped.
     */
    public static Call postJson(String url, String jsonString, Map<String, String> headers, final StringCallBack callBack) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        if (jsonString == null) {
            throw new IllegalArgumentException("url is null");
        }

        final OkHttpClient client = createClient();
        final Request.Builder builder = new Request.Builder();

        builder.url(url);

        // addHeader appends, so a name given here is added alongside any header of that name
        // rather than replacing it.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> next : headers.entrySet()) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addHeader(key, value);
            }
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonString);
        builder.post(body);
        final Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                if (callBack != null) {
                    PoolThreads.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(call, e);
                        }
                    });
                }
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body is read fully on the response thread, so only the finished string
                // crosses over to the main executor.
                final String ret = response.body().string();

                if (callBack != null) {
                    PoolThreads.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(call, ret);
                        }
                    });
                }
            }
        });
        return call;
    }

    /**
     * Callbacks run directly on the response thread. An error status is closed here and reported
     * as a failure. Otherwise the stream is passed on open, and nothing here closes it, so the
     * callback has to consume and close it.
     */
    public static Call getStream(String url, Map<String, String> headers, Map<String, String> param, final StreamCallBack callBack) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }

        // Parameters are appended as key=value pairs joined by &, in the map's iteration order and
        // without URL encoding. Example: a base url u with {a=1, b=2} in that order becomes
        // u?a=1&b=2. A null or empty map leaves url unchanged.
        if (param != null && param.size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = param.entrySet().iterator();

            StringBuilder stringBuilder = new StringBuilder(url + "?");
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                String value = next.getValue();
                stringBuilder.append(key).append("=").append(value);
                if (iterator.hasNext()) {
                    stringBuilder.append("&");
                }
            }
            url = stringBuilder.toString();
        }

        final OkHttpClient client = createClient();
        final Request.Builder builder = new Request.Builder();

        builder.url(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> next : headers.entrySet()) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addHeader(key, value);
            }
        }
        builder.get();

        final Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (callBack != null) {
                    callBack.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (!response.isSuccessful()) {
                    int code = response.code();
                    response.close();
                    if (callBack != null) {
                        callBack.onFailure(call, new IOException("Unexpected HTTP status " + code));
                    }
                    return;
                }
                InputStream inputStream = response.body().byteStream();

                // Without a callback nothing else would close the body, so the response is closed
                // here to release its connection.
                if (callBack != null) {
                    callBack.onSuccess(call, inputStream);
                } else {
                    response.close();
                }

            }
        });
        return call;
    }

    /**
     * Builds the request the same way getStream does, but reads the body fully into a string and
     * runs both callbacks on the response thread. The status code is not checked, so error bodies
     * are also delivered through onSuccess.
     */
    public static Call getString(String url, Map<String, String> headers, Map<String, String> param, final StringCallBack callBack) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }

        if (param != null && param.size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = param.entrySet().iterator();

            StringBuilder stringBuilder = new StringBuilder(url + "?");
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                String value = next.getValue();
                stringBuilder.append(key).append("=").append(value);
                if (iterator.hasNext()) {
                    stringBuilder.append("&");
                }
            }
            url = stringBuilder.toString();
        }

        final OkHttpClient client = createClient();
        final Request.Builder builder = new Request.Builder();

        builder.url(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> next : headers.entrySet()) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addHeader(key, value);
            }
        }
        builder.get();

        final Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (callBack != null) {
                    callBack.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String s = response.body().string();

                if (callBack != null) {
                    callBack.onSuccess(call, s);
                }

            }
        });
        return call;
    }

    /**
     * Each call builds a new client with its own ConnectionPool, so requests made through separate
     * helper calls share no connections. The interceptor logs the method and the full URL, query
     * string included, then passes the request on unchanged. Connect and read timeouts are 20
     * seconds each.
     */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                final Request request = chain.request();
                String method = request.method();
                Logger.getInstance().info(HttpUtils.class, "method:" + method);
                Logger.getInstance().info(HttpUtils.class, "url:" + request.url().url().toString());
                return chain.proceed(request);
            }
        });

        builder.connectTimeout(20L, TimeUnit.SECONDS);
        builder.readTimeout(20L, TimeUnit.SECONDS);
        builder.connectionPool(new ConnectionPool());
        return builder.build();

    }

    /**
     * Validation happens before any request: a null url or path, or a path naming no existing
     * file, throws IllegalArgumentException.
     */
    public static Call uploadFile(String url, String path, Map<String, String> headers, final StringCallBack callBack) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("file is not exists");
        }

        final OkHttpClient client = createClient();
        final Request.Builder builder = new Request.Builder();

        builder.url(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> next : headers.entrySet()) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addHeader(key, value);
            }
        }

        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The file body becomes a single part named file, with the file's own name as its
        // filename, inside a multipart body that the builder completes with a boundary.
        body = new MultipartBody.Builder().addFormDataPart("file", file.getName(), body).build();
        builder.post(body);
        final Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                if (callBack != null) {
                    callBack.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // As in getString, the body text reaches onSuccess whatever the status code, on
                // the response thread.
                final String ret = response.body().string();

                if (callBack != null) {
                    callBack.onSuccess(call, ret);
                }
            }
        });
        return call;
    }

    /**
     * Callback that writes a downloaded body to a new file and reports the file's absolute path;
     * url is used only to take the file extension.
     */
    static final class SaveToFileCallback implements Callback {
        final HttpUtils.StringCallBack callBack;
        final String url;

        SaveToFileCallback(HttpUtils.StringCallBack callBack, String url) {
            this.callBack = callBack;
            this.url = url;
        }

        @Override
        public void onFailure(final Call call, final IOException e) {
            if (callBack != null) {
                callBack.onFailure(call, e);
            }
        }

        @Override
        public void onResponse(final Call call, Response response) {
            // An error status closes the response and is reported as an IOException that names the
            // code, e.g. "Unexpected HTTP status 404".
            if (!response.isSuccessful()) {
                int code = response.code();
                response.close();
                if (callBack != null) {
                    callBack.onFailure(call, new IOException("Unexpected HTTP status " + code));
                }
                return;
            }
            InputStream inputStream = response.body().byteStream();

            File dir = FileUtils.createSDDir(App.getAppCtx(), "egoo/pic/");
            String uuid = String.valueOf(UUID.randomUUID());
            // The file name is a random UUID followed by the url's text from its last dot onward,
            // so a url ending in /a.png gives <uuid>.png. The url must contain a dot: lastIndexOf
            // returns -1 otherwise, and substring(-1) throws StringIndexOutOfBoundsException.
            final File file = new File(dir, uuid + url.substring(url.lastIndexOf(".")));

            // Writing happens on the response thread; only the success notice is posted to the
            // main executor, after writeFile has returned.
            FileUtils.writeFile(file.getAbsolutePath(), inputStream);
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) {
                        callBack.onSuccess(call, file.getAbsolutePath());
                    }
                }
            });
        }
    }
}
