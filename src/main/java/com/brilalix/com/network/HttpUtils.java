/*
 * Sends the app's HTTP requests through a shared OkHttp client and hands results back through
 * listener callbacks or Android Handler messages. Several paths first run a dynamic certificate
 * step: they call DownloadCertManager.init, then runTask, and send the request only from
 * onComplete. Their "skip" variants build a client with createClient and send at once.
 * enqueueRequest sorts OkHttp outcomes into TokenListener calls. The menu search paths post
 * messages whose what is SEARCH_RESULT, with the list under "result" when one was produced.
 * loadTicketBranches blocks a background thread on the certificate step, fetches branch flags, and
 * stores them in BaseApplication before calling back.
 */
package com.brilalix.com.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.bean.TicketBean;
import com.brilalix.com.bean.TicketResponse;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.network.callback.TokenListener;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.JsonParseUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.widget.leftmenu.bean.SearchResultBean;
import com.brilalix.com.widget.leftmenu.callback.SearchResultCallback;
import com.nortato.DownloadCertManager;
import com.nortato.OkHttpUtils;
import com.nortato.http.callback.BOCExternalCallback;
import com.nortato.okhttp.callback.Callback;
import com.nortato.okhttp.https.HttpsManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A holder for static request helpers; it keeps no state of its own apart from the SEARCH_RESULT
 * constant.
 */
public class HttpUtils {
    public HttpUtils() {
    }

    /**
     * Posts through OkHttpUtils.post with a BOCExternalCallback subclass. Each override calls
     * super first and then forwards the same event to certCallback. parseNetworkResponse reads the
     * whole body as a String, and onResponse casts it back before handleResponse passes it on.
     */
    public static void postWithCallback(Context cxt, String url, Map<String, String> params, Map<String, String> headers, final CertCheckCallback certCallback) {
        OkHttpUtils.post(cxt, url, params, headers, new BOCExternalCallback(cxt) {
            public String readBody(Response response) throws IOException {
                return response.body().string();
            }

            @Override
            public void onCertMatchFail(Exception e) {
                super.onCertMatchFail(e);
                certCallback.onCertMatchFail(e);
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                certCallback.onCertNonExist();
            }

            public void handleResponse(String response) {
                super.onResponse(response);
                certCallback.onResponse(response);
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);

                // An error reaches certCallback only when the base class has set isOtherError
                // during super.onError. Otherwise the error goes no further than the base class.
                if (isOtherError) {
                    certCallback.onError(request, e);
                }
            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                certCallback.onNonConnectNet(e);
            }

            // The object given here is the String returned by parseNetworkResponse, so the cast
            // holds as long as readBody is the only producer.
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            // body().string() reads the whole stream into memory, and a body can be read this way
            // only once.
            public Object parseNetworkResponse(Response response) throws IOException {
                return this.readBody(response);
            }
        });
    }

    /**
     * Builds a form POST with the given params and headers. It runs asynchronously, and every
     * outcome is delivered to the caller's Callback.
     */
    public static void postAsync(Context context, String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        OkHttpUtils.post()
                .url(url)
                .params(params)
                .headers(headers)
                .build()
                .execute(callback);
    }

    /**
     * The GET counterpart of postAsync; searchWithCookie uses it to send the search query with a
     * cookie header.
     */
    public static void getAsync(Context context, String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        OkHttpUtils.get()
                .url(url)
                .params(params)
                .headers(headers)
                .build()
                .execute(callback);
    }


    /**
     * Mirrors postWithCallback for GET. The base class handles each event first, then certCallback
     * receives it, and errors pass on only when isOtherError is set.
     */
    public static void getWithCallback(Context context, String url, Map<String, String> params, Map<String, String> headers, CertCheckCallback certCallback) {
        OkHttpUtils.get(context, url, params, headers, new BOCExternalCallback(context) {
            public String readBody(Response response) throws IOException {
                return response.body().string();
            }


            @Override
            public void onCertMatchFail(Exception e) {
                super.onCertMatchFail(e);
                certCallback.onCertMatchFail(e);

            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                certCallback.onCertNonExist();
            }

            public void handleResponse(String response) {
                super.onResponse(response);
                certCallback.onResponse(response);
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                if (isOtherError) {
                    certCallback.onError(request, e);
                }

            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                certCallback.onNonConnectNet(e);
            }

            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public Object parseNetworkResponse(Response response) throws IOException {
                return this.readBody(response);
            }
        });
    }

    /**
     * Synchronous GET that blocks the calling thread until the response arrives. It must run off
     * the main thread, as loadTicketBranches does from doInBackground. The caller owns the
     * returned Response and must read or close it.
     */
    public static Response executeGet(Context context, String url, Map<String, String> params) throws IOException {
        return OkHttpUtils.get().url(url).params(params).build().execute();
    }


    /**
     * 发起 GET；
     *
     * @param useCache 是否跳过动态证书校验（true：直接发请求，不做证书校验；false：先下载并校验证书）
     */
    public static void getRequest(Context context, String url, boolean useCache, TokenListener callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // true sends straight away on a client from createClient and skips the certificate
        // download entirely.
        if (useCache) {
            OkHttpClient client = createClient();
            enqueueRequest(client, request, callback);
        } else {
            // init must come before runTask. The request goes out only after the download reports
            // completion.
            DownloadCertManager.init(context);
            DownloadCertManager.runTask(url, new DownloadCertManager.CertDownloadCallback() {
                @Override
                public void onCertsReady(List<Certificate> certs) {

                }

                @Override
                public void onComplete() {
                    // 证书预热成功后，用缓存 client 发请求
                    OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
                    // Uses the shared client exactly as configured, with none of the timeouts or
                    // cookie jar that createClient adds.
                    enqueueRequest(client, request, callback);
                }

                @Override
                public void onError(Exception e) {
                    callback.onException(e);
                }

                @Override
                public void onCertsUntrusted() {
                    // Untrusted certificates are turned into an exception, so the caller sees
                    // onException with a fixed message, the same as a download error.
                    onError(new Exception("Certificate pinning error occurred during the verification of dynamic certificate"));
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onException(e);
                }

                @Override
                public void onCertNonExist() {
                    // When no certificate exists, the listener receives onStart, and this callback
                    // never calls enqueueRequest.
                    callback.onStart();
                }
            });
        }
    }

    /**
     * 发起 POST/GET；
     *
     * @param useCache 是否跳过动态证书校验（true：直接发请求，不做证书校验；false：先下载并校验证书）
     */
    public static void sendRequest(Context context, boolean isGet, String url, boolean useCache, TokenListener callback) {
        // Chooses the HTTP method. A GET needs no body, while a POST gets an empty form body,
        // because OkHttp rejects a POST built without one.
        Request.Builder builder = null;
        if (isGet) {
            builder = new Request.Builder();
        } else {
            RequestBody formBody = new FormBody.Builder().build();
            builder = new Request.Builder().post(formBody);
        }
        Request request = builder.url(url).build();

        // Works like getRequest: true skips the certificate step and uses createClient; false
        // waits for DownloadCertManager to complete.
        if (useCache) {
            OkHttpClient client = createClient();
            enqueueRequest(client, request, callback);
        } else {
            DownloadCertManager.init(context);
            DownloadCertManager.runTask(url, new DownloadCertManager.CertDownloadCallback() {
                @Override
                public void onCertsReady(List<Certificate> certs) {
                }

                @Override
                public void onComplete() {
                    // Derives a client from the shared one with a 5 s connect timeout, 15 s read
                    // and write timeouts, and a PersistentCookieJar. It sets no socket factory or
                    // hostname verifier, so it keeps the shared client's TLS settings.
                    OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                            .connectTimeout(5000, TimeUnit.MILLISECONDS)
                            .readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                            .writeTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                            .cookieJar(new PersistentCookieJar()).build();
                    enqueueRequest(client, request, callback);
                }

                @Override
                public void onError(Exception e) {
                    callback.onException(e);
                }

                @Override
                public void onCertsUntrusted() {
                    onError(new Exception("Certificate pinning error occurred during the verification of dynamic certificate"));
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onException(e);
                }

                @Override
                public void onCertNonExist() {
                    callback.onStart();
                }
            });
        }
    }

    /**
     * Sends a multipart form upload, but only after the dynamic certificate step completes. Each
     * File or byte[] value becomes a file part under its key, labelled with filename and typed
     * with contentType. Any other value becomes a text part through toString(), so values must not
     * be null.
     */
    public static void uploadMultipart(Context context, String url, String filename, Map<String, Object> dataMap, String contentType, TokenListener callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);


        // An empty map adds no parts, and OkHttp's MultipartBody.Builder.build() throws
        // IllegalStateException when it has no parts. dataMap therefore needs at least one entry.
        if (!dataMap.isEmpty()) {
            Set<String> keys = dataMap.keySet();
            for (String key : keys) {
                Object v = dataMap.get(key);
                RequestBody body;
                if (v instanceof File) {
                    File file = (File) v;
                    body = RequestBody.create(MediaType.parse(contentType), file);
                } else if (v instanceof byte[]) {
                    body = RequestBody.create(MediaType.parse(contentType), (byte[]) v);
                } else {
                    builder.addFormDataPart(key, v.toString());
                    continue;
                }

                // Every file part carries the same filename. For example, two byte[] entries under
                // "a" and "b" both upload as parts named filename.
                builder.addFormDataPart(key, filename, body);
            }
        }
        RequestBody multipartBody = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();
        // The request is built before the download, and the callback captures it to send later
        // from onComplete.
        DownloadCertManager.init(context);
        DownloadCertManager.runTask(url, new DownloadCertManager.CertDownloadCallback() {
            @Override
            public void onCertsReady(List<Certificate> certs) {

            }

            @Override
            public void onComplete() {
                // 证书预热成功后，用缓存 client 发请求

                OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
                enqueueRequest(client, request, callback);

            }

            @Override
            public void onError(Exception e) {
                callback.onException(e);
            }

            @Override
            public void onCertsUntrusted() {
                onError(new Exception("Certificate pinning error occurred during the verification of dynamic certificate"));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onException(e);
            }

            @Override
            public void onCertNonExist() {
                callback.onStart();
            }
        });
    }

    /**
     * Builds the same multipart body as uploadMultipart but skips the certificate step and sends
     * at once on a createClient client. The same rules on non-empty maps and non-null values
     * apply.
     */
    public static void uploadMultipartAsync(Context context, String url, String filename, Map<String, Object> dataMap, String contentType, TokenListener callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);


        if (!dataMap.isEmpty()) {
            Set<String> keys = dataMap.keySet();
            for (String key : keys) {
                Object v = dataMap.get(key);
                RequestBody body;
                if (v instanceof File) {
                    File file = (File) v;
                    body = RequestBody.create(MediaType.parse(contentType), file);
                } else if (v instanceof byte[]) {
                    body = RequestBody.create(MediaType.parse(contentType), (byte[]) v);
                } else {
                    builder.addFormDataPart(key, v.toString());
                    continue;
                }

                builder.addFormDataPart(key, filename, body);
            }
        }
        RequestBody multipartBody = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();
        OkHttpClient client = createClient();
        enqueueRequest(client, request, callback);
    }

    /**
     * @param skipCertCheck 是否跳过证书验证
     */
    public static void loadMenu(Context cxt, final String searchWord, boolean skipCertCheck, final Handler uiHandler) {

        // Stays null if encoding throws. Java guarantees that UTF-8 is supported, so the catch is
        // not expected to run.
        String encode_searchWord = null;
        try {
            String encodeword = "";
            // The word is URL-encoded three times in a row. For example, "a b" becomes "a+b", then
            // "a%2Bb", then "a%252Bb".
            encodeword = URLEncoder.encode(searchWord, "utf-8");
            encodeword = URLEncoder.encode(encodeword, "utf-8");

            encode_searchWord = URLEncoder.encode(encodeword, "utf-8");
        } catch (UnsupportedEncodingException e) {
            uiHandler.sendEmptyMessage(SEARCH_RESULT);
        }


        // Cookies come from the WebView cookie store, so the search carries whatever session the
        // WebView holds. getCookie returns null when no cookie matches.
        CookieManager mCookieManager = CookieManager.getInstance();
        String url = "https://m.bank.example/loadMenu.jsonabk" + "?word=" + searchWord;
        String cookies = mCookieManager.getCookie(url);
        // true sends through searchJson on a createClient client. false goes through
        // searchWithCookie and getAsync, with the result arriving in the SearchResultCallback
        // below.
        if (skipCertCheck) {
            searchJson("https://m.bank.example/loadMenu.jsonabk", cookies, encode_searchWord, uiHandler);
        } else {
            String search_url = "https://m.bank.example/loadMenu.jsonabk";
            searchWithCookie(cxt, cookies, search_url, encode_searchWord, new SearchResultCallback(cxt) {
                @Override
                public void onResponse(Object response) {
                    super.onResponse(response);
                    // A non-empty list is posted under the "result" key. A null or empty list
                    // posts the bare SEARCH_RESULT message, so receivers must check the bundle.
                    List<SearchResultBean> result = (List<SearchResultBean>) response;
                    if (result != null && result.size() > 0) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("result", (Serializable) result);
                        message.setData(bundle);
                        message.what = SEARCH_RESULT;
                        uiHandler.sendMessage(message);
                    } else {
                        uiHandler.sendEmptyMessage(SEARCH_RESULT);
                    }
                }

                @Override
                public void onCertMatchFail(Exception e) {
                    super.onCertMatchFail(e);
                    // Each failure path posts the same bare message as an empty result, so the UI
                    // hears back once per search whether it succeeded or failed.
                    uiHandler.sendEmptyMessage(SEARCH_RESULT);
                }

                @Override
                public void onCertNonExist() {
                    super.onCertNonExist();
                    uiHandler.sendEmptyMessage(SEARCH_RESULT);
                }

                @Override
                public void onError(Request request, Exception e) {
                    super.onError(request, e);
                    uiHandler.sendEmptyMessage(SEARCH_RESULT);
                }

                @Override
                public void onNonConnectNet(Exception e) {
                    super.onNonConnectNet(e);
                    uiHandler.sendEmptyMessage(SEARCH_RESULT);
                }
            });
        }


    }

    /**
     * Derives a client from the shared one with 5 s connect, 15 s read and 15 s write timeouts,
     * and a persistent cookie jar. It also sets the socket factory and trust manager from
     * HttpsManager.getSSLParams(). Each call builds a new client, but one derived through
     * newBuilder shares the parent's connection pool and dispatcher.
     */
    public static OkHttpClient createClient() {
        HttpsManager.SSLParams sslparams = HttpsManager.getSSLParams();

        return OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .cookieJar(new PersistentCookieJar())
                .sslSocketFactory(sslparams.sSLSocketFactory, sslparams.trustManager)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        // Delegates to the platform's default HttpsURLConnection verifier, so
                        // hostnames are matched by the standard rules.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                })
                .build();
    }

    /**
     * Sends asynchronously. Callbacks run on OkHttp's dispatcher thread, not the main thread. Any
     * response with any status code goes to onSuccess, and the listener is responsible for reading
     * and closing it.
     */
    private static void enqueueRequest(final OkHttpClient client, Request request, final TokenListener callback) {

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // TLS handshake and peer-verification errors go to onFailure. Other IO errors,
                // such as timeouts or refused connections, go to onError along with the request.
                if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {// 证书校验异常
                    callback.onFailure(e);
                } else {
                    callback.onError(call.request(), e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.onSuccess(call, response);
            }
        });
    }


    /**
     * The search request for the skip-check path. It appends the already encoded word to the URL
     * itself and posts the parsed list to uiHandler.
     */
    private static void searchJson(String search_url, String cookies, String encode_searchWord, final Handler uiHandler) {
        OkHttpClient client = createClient();

        String url = search_url + "?word=" + encode_searchWord;
        Request.Builder requestBuilder = new Request.Builder();
        // The Cookie header is added only when the WebView store returned something, so a request
        // with no cookie carries no such header.
        if (cookies != null) {
            requestBuilder.header("Cookie", cookies);
        }
        Request request = requestBuilder
                .url(url)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uiHandler.sendEmptyMessage(SEARCH_RESULT);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String string = response.body().string();
                    // Any exception from reading or parsing the body ends in the catch below,
                    // which posts the bare message. The UI gets one message per request either
                    // way.
                    List<SearchResultBean> searchResultBeans = JSON.parseArray(string, SearchResultBean.class);
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("result", (Serializable) searchResultBeans);
                    message.setData(bundle);
                    message.what = SEARCH_RESULT;
                    uiHandler.sendMessage(message);
                } catch (Exception e) {
                    uiHandler.sendEmptyMessage(SEARCH_RESULT);
                }
            }
        });
    }

    /**
     * Wraps the word and cookies into maps for getAsync, which attaches them as a query parameter
     * and a header. The cookie value is put into the map unchecked, even when it is null.
     */
    private static void searchWithCookie(Context context, String cookies, String url, String word, SearchResultCallback callback) {

        Map<String, String> params = new HashMap<>();
        params.put("word", word);

        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookies);
        getAsync(context, url, params, headers, callback);
    }

    /**
     * 加载各排队分行是否开启取票，结果保存到 BaseApplication 并回调
     */
    public static void loadTicketBranches(Context context, BranchesCallback callback) {
        // Filled on the background thread and returned to onPostExecute. Every early exit returns
        // this map, empty or partly filled.
        Map<String, Boolean> enableMap = new HashMap<>();
        enableMap.clear();
        // The blocking certificate wait and the synchronous executeGet both run in doInBackground,
        // off the main thread. Only onPostExecute touches the application and the callback.
        new AsyncTask<Void, Void, Map<String, Boolean>>() {
            @Override
            protected Map<String, Boolean> doInBackground(Void... voids) {
                DownloadCertManager.init(context);
                // The certificate check answers on the main thread; the branches are fetched here,
                // on the task's thread, once it has passed.
                final CountDownLatch certsChecked = new CountDownLatch(1);
                // A one-element array lets the anonymous callback record success. Only onComplete
                // sets it to true.
                final boolean[] certsReady = {false};
                DownloadCertManager.runTask("https://" + AppConstants.domainOverride + "/main17/api/queuing/branches.do", new DownloadCertManager.CertDownloadCallback() {
                    @Override
                    public void onCertsReady(List<Certificate> certs) {

                    }

                    @Override
                    public void onComplete() {
                        certsReady[0] = true;
                        certsChecked.countDown();
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.error("HttpRequest", Log.getStackTraceString(e));
                        certsChecked.countDown();
                    }

                    @Override
                    public void onCertsUntrusted() {
                        // Routes through onError, which counts the latch down without setting
                        // certsReady, so the fetch below is skipped.
                        onError(new Exception("Certificate pinning error occurred during the verification of dynamic certificate"));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Logger.error("HttpRequest", Log.getStackTraceString(e));
                        certsChecked.countDown();
                    }

                    @Override
                    public void onCertNonExist() {
                        certsChecked.countDown();
                    }
                });
                try {
                    // Waits at most 30 s and ignores the timed-out result. If onComplete has not
                    // arrived by then, certsReady is still false and an empty map is returned. An
                    // interrupt also returns the empty map.
                    certsChecked.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return enableMap;
                }
                if (certsReady[0]) {
                    try {


                        Map<String, String> fieldMap = new HashMap<>();
                        fieldMap.put("isPreview", "0");
                        fieldMap.put("device", "2");
                        fieldMap.put("checkQueue", "true");
                        fieldMap.put("deviceId", AppUtils.getInstance().getAndroidId(context));
                        fieldMap.put("deviceVerNum", Build.VERSION.RELEASE);
                        fieldMap.put("bankId", AppConstants.BANK_ID);
                        fieldMap.put("appVerNum", AppUtils.getInstance().getVersionName(context));


                        String lang = LanguageUtil.getSavedLanguage(context);
                        // Maps the saved language to the server's code: zh_TW sends zh_HK, zh_CN
                        // sends zh_CN, and "en" or any other value sends zh_EN.
                        switch (lang) {
                            case "zh_TW":
                                fieldMap.put("lang", "zh_HK");
                                break;
                            case "zh_CN":
                                fieldMap.put("lang", "zh_CN");
                                break;

                            case "en":
                                fieldMap.put("lang", "zh_EN");
                                break;
                            default:
                                fieldMap.put("lang", "zh_EN");
                                break;
                        }

                        String userId = AppUtils.getInstance().getUserId(context);
                        fieldMap.put("userId", userId);

                        // Blocks this background thread until the response arrives. The field map
                        // becomes query parameters on the branches URL.
                        Response response = HttpUtils.executeGet(context, "https://" + AppConstants.domainOverride + "/main17/api/queuing/branches.do", fieldMap);
                        if (response.isSuccessful()) {
                            // ResponseBody.string() reads the body to the end and closes it, so
                            // this branch needs no separate close.
                            String result = response.body().string();
                            Logger.error("getTicketTimeEnable---",result);
                            TicketResponse ticketResponse = JsonParseUtil.parseJson(result, TicketResponse.class);


                            if (ticketResponse != null && ticketResponse.getResult() != null) {
                                List<TicketBean> branches = ticketResponse.getResult().getBranches();
                                if (branches != null) {
                                    for (TicketBean branch : branches) {
                                        // Keyed by branch id. If an id appears twice, its later
                                        // entry overwrites the earlier flag.
                                        enableMap.put(branch.getBranchId(), branch.isEnableTicketing());
                                    }
                                }
                            }

                        } else {
                            // A non-2xx response is closed unread, and the map stays empty.
                            response.close();
                        }
                    } catch (IOException e) {
                        // An IO failure is only logged. Entries added before the failure stay in
                        // the returned map.
                        Logger.error("HttpRequest", Log.getStackTraceString(e));
                    }
                }
                return enableMap;
            }

            @Override
            protected void onPostExecute(Map<String, Boolean> booleanMap) {
                super.onPostExecute(booleanMap);

                ((BaseApplication) context.getApplicationContext()).setFeatureFlags(booleanMap);

                if (callback != null)
                    callback.onBranchesLoaded(booleanMap);
            }
        }.execute();
    }

    /**
     * Receives the branch-id-to-ticketing map on the main thread. The map is empty when the
     * certificate step or the fetch did not succeed.
     */
    public interface BranchesCallback {

        void onBranchesLoaded(Map<String, Boolean> booleanMap);

    }

    /**
     * The what value of every message the search paths send to uiHandler, whether or not it
     * carries a result bundle.
     */
    private static final int SEARCH_RESULT = 279;
}
