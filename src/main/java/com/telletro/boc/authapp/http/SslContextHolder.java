/*
 * Builds one process-wide TLS context whose trust store holds only the X.509 certificates found
 * under the certs asset folder, and hands it out through a synchronized lazy getter. The
 * constructor reads the assets, fills an in-memory key store, feeds it to a trust manager factory
 * and initializes the context. The first getInstance call does this work.
 */
package com.telletro.boc.authapp.http;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslContextHolder {
    private static final String CERTS_DIR = "certs";
    private static SslContextHolder instance = null;

    private SSLContext sslContext;

    // Builds an SSL context that trusts only the certificates bundled in the assets folder
    private SslContextHolder() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        sslContext = SSLContext.getInstance("TLS");

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, which must happen before entries can be added.
        keyStore.load(null, null);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        AssetManager assetManager =  FidoSdkHolder.getContext().getAssets();
        String[] cerFiles = assetManager.list(CERTS_DIR);

        for(int i = 0; i< cerFiles.length; i++)
        {
            String cert = cerFiles[i];
            if (cert.endsWith(".crt") || cert.endsWith(".cer"))
            {
                try
                {
                    InputStream trustedStream = assetManager.open(CERTS_DIR + File.separator + cert);
                    try {
                        Certificate trustedCertificate = cf.generateCertificate(trustedStream);
                        // The alias uses the file's index in the listing, so aliases stay unique;
                        // for example, the third listed file becomes trustedCert_2 even if earlier
                        // files were skipped.
                        keyStore.setCertificateEntry("trustedCert_" + i, trustedCertificate);
                    }
                    finally {
                        if(trustedStream != null)
                            trustedStream.close();
                    }
                }
                catch(IOException ioException)
                {
                }
            }
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        // Null key managers mean no client certificate is offered, and a null random source means
        // the default one is used.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    }

    /**
     * If construction throws, instance stays null, so the next call tries again.
     */
    public static synchronized SslContextHolder getInstance() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if(instance == null)
            instance = new SslContextHolder();

        return instance;
    }

    public SSLContext getSslContext()
    {
        return sslContext;
    }
}
