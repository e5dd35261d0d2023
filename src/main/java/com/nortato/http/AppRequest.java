/*
 * Sends the launch flow's server calls on OkHttpUtils' shared client: each address is
 * AppConfig.appBaseURL plus a fixed path, each call adds bankId through withBank, and each sends
 * AppConfig.headers. checkVersion, checkBlackList and reportRootErrorCode post forms and report to
 * the callback; the two certificate methods are blocking GETs that return a parsed result or
 * throw. All of them build a RequestCall directly, so none runs the DownloadCertManager step of
 * OkHttpUtils.get/post(context, ...).
 */
package com.nortato.http;

import android.content.Context;

import com.google.gson.Gson;
import com.nortato.OkHttpUtils;
import com.nortato.config.AppConfig;
import com.nortato.http.bean.CertificatePinning;
import com.nortato.http.response.CertificatePinningResp;
import com.nortato.okhttp.callback.Callback;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * The launch flow's server calls. Addresses are the appBaseURL of the launch-flow config
 * (AppConfig) plus the paths below; every call goes through the shared, pinned client.
 */
public class AppRequest {

    static final String CHECK_VERSION_PATH = "/launchflow/checkVersion.do";
    static final String CHECK_BLACKLIST_PATH = "/launchflow/checkBlackList.do";
    static final String CERTIFICATE_LIST_PATH = "/launchflow/getCertificatesList.do";

    public static void checkVersion(Context context, Map<String, String> params, Callback callback) {
        OkHttpUtils.post().url(AppConfig.appBaseURL + CHECK_VERSION_PATH).params(withBank(params))
                .headers(AppConfig.headers).build().execute(callback);
    }

    public static void checkBlackList(Context context, Map<String, String> params, Callback callback) {
        OkHttpUtils.post().url(AppConfig.appBaseURL + CHECK_BLACKLIST_PATH).params(withBank(params))
                .headers(AppConfig.headers).build().execute(callback);
    }

    /**
     * The url is used whole; it is not joined to appBaseURL.
     */
    public static void reportRootErrorCode(Context context, String url, Map<String, String> params, Callback callback) {
        OkHttpUtils.post().url(url).params(withBank(params)).headers(AppConfig.headers).build().execute(callback);
    }

    /** Blocking: the certificate list, or null when the server did not answer with errorCode 000000. */
    public static CertificatePinning getCertificatesListJson(Context context) throws IOException {
        // withBank(null) returns a fresh map, so device=AOS is added next to bankId as query
        // parameters, in HashMap order.
        Map<String, String> params = withBank(null);
        params.put("device", "AOS");
        // try-with-resources closes the response on every path, including the null return and a
        // thrown IOException.
        try (Response response = OkHttpUtils.get().url(AppConfig.appBaseURL + CERTIFICATE_LIST_PATH)
                .params(params).headers(AppConfig.headers).build().execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // Gson returns null for an empty body, which the next check turns into a null result.
            CertificatePinningResp resp = new Gson().fromJson(response.body().string(), CertificatePinningResp.class);
            // Comparing from the constant means a null errorCode also gives null instead of
            // throwing.
            if (resp == null || !"000000".equals(resp.getErrorCode())) {
                return null;
            }
            return resp.getResult();
        }
    }

    /** Blocking: the X.509 certificate at path (absolute, or relative to appBaseURL). */
    public static X509Certificate getCertificateByPath(Context context, String path) throws IOException, CertificateException {
        String url = path.startsWith("http://") || path.startsWith("https://") ? path : AppConfig.appBaseURL + path;
        try (Response response = OkHttpUtils.get().url(url).headers(AppConfig.headers).build().execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream()) {
                // The X.509 factory reads one certificate from the stream and throws
                // CertificateException when the bytes are not one.
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
    }

    /**
     * Copies the caller's map so it is never changed; a bankId the caller already set wins, and
     * any non-null AppConfig.bankId, even an empty one, is added otherwise.
     */
    private static Map<String, String> withBank(Map<String, String> params) {
        Map<String, String> all = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        if (AppConfig.bankId != null && !all.containsKey("bankId")) {
            all.put("bankId", AppConfig.bankId);
        }
        return all;
    }
}
