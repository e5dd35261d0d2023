/*
 * Holds one process-wide TLS SSLContext that trusts only the certs in TrustedKeyStoreConfig's
 * pinned store as read when the context is built. getInstance creates it lazily under the class
 * lock and then reuses it. refreshInstance rebuilds it, which is needed after setup or insert
 * replaces the store, because an existing context keeps the store it was built from.
 */
package com.nortato.okhttp.https;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

//通过证书锁定，验证服务器证书合法性

public class KeyPinStore {
    private SSLContext sslContext;

    private static KeyPinStore instance;

    private KeyPinStore() throws  KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        //cert folder 的本地证书载入KeyStore
        KeyStore store = TrustedKeyStoreConfig.getTrustedKeyStore();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    public static synchronized KeyPinStore getInstance() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        if (instance == null) {
            instance = new KeyPinStore();
        }
        return instance;
    }

    public static synchronized KeyPinStore refreshInstance() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        instance = new KeyPinStore();
        return instance;
    }

    public SSLContext getContext() {

        return this.sslContext;

    }


}
