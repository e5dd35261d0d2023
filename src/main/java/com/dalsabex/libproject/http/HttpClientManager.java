/*
 * Lazily creates one shared OkHttp client whose TLS trust comes only from the static
 * trustedCertificates array, along with a main-thread Handler and a tag list that the request
 * classes fetch through getInstance. The constructor reads trustedCertificates once, so the array
 * must be filled before the first getInstance call, and later changes do not rebuild the client.
 * Static factory methods hand out new JSON and upload request builders. cancelRequests walks the
 * client's dispatcher and cancels queued and running calls whose request tag equals a given
 * string.
 */
package com.dalsabex.libproject.http;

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

import com.dalsabex.libproject.http.request.FileUploadRequest;
import com.dalsabex.libproject.http.request.JsonPostRequest;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class HttpClientManager {

    private OkHttpClient client;
    private static HttpClientManager instance;
    /**
     * Also read by both request classes on every execute, which cast each entry to X509Certificate
     * to compare its CN with the request host.
     */
    public static Certificate[] trustedCertificates;
    private ArrayList<String> requestTags = new ArrayList<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    private HttpClientManager() {

        // Connect, read and write each get a 120-second limit, so a stalled phase can wait up to
        // two minutes before OkHttp reports failure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS);

        // If building the factory throws, an IllegalStateException is raised and no client is
        // built. A null certificate array causes this.
        SSLSocketFactory sslSocketFactory = buildSslSocketFactory(trustedCertificates);
        if (sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory);
        }
        client = builder.build();
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building a client.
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
     * Builds an empty in-memory keystore (load(null)), stores each certificate in it, and builds a
     * TrustManagerFactory over that keystore, so handshakes from this client validate server
     * chains against these entries instead of the system store. Any checked or runtime exception
     * is wrapped in IllegalStateException.
     */
    private SSLSocketFactory buildSslSocketFactory(Certificate[] trustedCertificates) {

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            for (int i = 0; i < trustedCertificates.length; i++) {
                // Aliases are the array indexes as text, "0", "1" and so on, so each entry gets a
                // distinct alias.
                keyStore.setCertificateEntry(Integer.toString(i), trustedCertificates[i]);
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to build SSL socket factory from trusted certificates", e);
        }
    }


    public static  JsonPostRequest newJsonPostRequest() {
        return new JsonPostRequest();
    }


    public static FileUploadRequest newFileUploadRequest() {
        return new FileUploadRequest();
    }


    public OkHttpClient getClient() {
        return client;
    }


    public Handler getHandler() {
        return mainHandler;
    }


    /**
     * Returns the list itself, so additions made by one caller are seen by every other holder.
     */
    public ArrayList<String> getRequestTags() {
        return requestTags;
    }

    /**
     * 按照请求标签取消相关网络请求
     */
    public void cancelRequests(String tag) {
        // Holds the dispatcher's lock while scanning both call lists. A call matches only when its
        // request tag equals tag, which JsonPostRequest sets through Request.Builder.tag. A null
        // tag argument throws NullPointerException.
        Dispatcher dispatcher = client.dispatcher();
        synchronized (dispatcher) {
            for (Call call : dispatcher.queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
            for (Call call : dispatcher.runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }
}
