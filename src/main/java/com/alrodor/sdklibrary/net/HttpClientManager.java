/*
 * Builds one shared OkHttpClient with 120-second connect, read and write timeouts, a TLS trust
 * store holding only the certificates in trustedCertificates, and a Handler on the main looper.
 * JsonRequest and MultipartRequest take both from getInstance() and post their callbacks through
 * that Handler. The constructor reads trustedCertificates once, so the array must be assigned
 * before the first getInstance() call.
 */
package com.alrodor.sdklibrary.net;

import android.os.Handler;
import android.os.Looper;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import com.alrodor.sdklibrary.net.request.JsonRequest;
import com.alrodor.sdklibrary.net.request.MultipartRequest;

/**
 * OkHttpClient 管理类
 */

public class HttpClientManager {
    private OkHttpClient client;
    private Handler mainHandler;
    private ArrayList<String> pendingUrls = new ArrayList<>();
    /**
     * Set as a side effect of createSslSocketFactory, which is why the factory is created before
     * the builder is given both.
     */
    private X509TrustManager trustManager;
    /**
     * Read once by the constructor for the trust store and again by
     * JsonRequest.hasValidCertificate on every enqueue, so replacing it later changes the host
     * check but not the built client.
     */
    public static Certificate[] trustedCertificates;
    private HttpClientManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS);
        SSLSocketFactory sslSocketFactory = createSslSocketFactory(trustedCertificates);
        if(sslSocketFactory !=null){
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }


        client = builder.build();
    }

    //relize DoubleCheck Singleton
    private static volatile HttpClientManager instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked check see a fully built
     * instance, and the second check inside the lock stops two threads from each constructing one.
     */
    public static HttpClientManager getInstance() {
        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if (instance == null) {
                    instance = new HttpClientManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each certificate goes into an empty in-memory key store under its index as alias ("0", "1",
     * ...), and a default-algorithm TrustManagerFactory is built over it, so handshakes accept
     * only chains ending at these certificates, not the system CAs. Any failure becomes an
     * IllegalStateException.
     */
    private SSLSocketFactory createSslSocketFactory(Certificate[] certificates){
        SSLSocketFactory ssfFactory = null;

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty store; setCertificateEntry throws on a key
            // store that was never loaded.
            trustStore.load(null);
            for (int i = 0; i < certificates.length; i++) {
                trustStore.setCertificateEntry(Integer.toString(i), certificates[i]);
            }

            SSLContext sc = SSLContext.getInstance("TLS");

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            ssfFactory = sc.getSocketFactory();

        } catch (Exception e) {
            throw new IllegalStateException("Unable to initialise the certificate trust store", e);
        }

        return ssfFactory;
    }

    /**
     * 返回一个 JSonRequest 对象
     *
     * @return JSonRequest
     */
    public static JsonRequest newJsonRequest() {
        return new JsonRequest();
    }

    /**
     * 返回一个 MultipartRequest 对象
     *
     * @return MultipartRequest
     */
    public static MultipartRequest newMultipartRequest() {
        return new MultipartRequest();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public Handler getHandler() {
        return mainHandler;
    }
}
