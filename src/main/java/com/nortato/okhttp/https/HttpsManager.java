/*
 * Builds the pair of TLS socket factory and X509 trust manager that an HTTP client needs, and
 * chooses how server certificate chains are judged. The no-argument getSSLParams uses a manager
 * that defers to the platform's default CA store. The one-argument variant reads
 * NortaTo.getBlockSelfSignedCert() on each call and picks one of two managers: one that checks
 * only the locally pinned certs, or one that needs both the default CA check and the pinned check
 * to pass. Both pinned managers read TrustedKeyStoreConfig.getTrustedKeyStore() when built, so
 * TrustedKeyStoreConfig.setup should run first. If the context cannot be built, the error is
 * printed and null is returned.
 */
package com.nortato.okhttp.https;

import com.nortato.NortaTo;
import com.nortato.base.AppSecuityConfig;
import com.nortato.utils.BOCLFLogUtil;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsManager {

    private static final String TAG = "NortaTo";

    /**
     * SSL params whose trust manager checks server chains against the default CA certs (SIT use)
     *
     * @return sslParams
     */
    public static SSLParams getSSLParams() {
        // Each call builds a new SSLParams. The trust manager passed to init is also stored in the
        // result, so the client can be given a matching factory and manager pair.
        SSLParams sslParams = new SSLParams();
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            ForSitHttpsTrustManager trustManager = new ForSitHttpsTrustManager();
            sc.init(null, new TrustManager[]{trustManager}, null);
            sslParams.sSLSocketFactory = sc.getSocketFactory();
            sslParams.trustManager = trustManager;
            return sslParams;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Reached only when the TLS context cannot be created or initialised, so callers must
        // handle a null result rather than an exception.
        return null;
    }

    /**
     * 双重证书校验策略
     *
     * @return sslParams
     */
    public static SSLParams getSSLParams(KeyStore defaultAlgKeyStore) {
        SSLParams sslParams = new SSLParams();
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            X509TrustManager trustManager;
            // The flag is read on every call, so changing it affects only SSLParams built
            // afterwards.
            if(NortaTo.getBlockSelfSignedCert()) {
                // This mode rejects a chain unless it passes the platform CA check and also
                // matches a pinned cert. A chain that fails the CA check is reported as
                // ServerSelfSignedException.
                trustManager = new BlockServerSelfSignedTrustManager(defaultAlgKeyStore);
            } else {
                // This mode accepts any chain that leads to a pinned cert, including a self-signed
                // one that no public CA would accept.
                trustManager = new ServerSelfSignedTrustManager(defaultAlgKeyStore);
            }
            sc.init(null, new TrustManager[]{trustManager}, null);
            sslParams.sSLSocketFactory = sc.getSocketFactory();
            sslParams.trustManager = trustManager;

            return sslParams;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            // Thrown by either pinned trust manager's constructor when its TrustManagerFactory
            // cannot be initialised.
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Judges server chains only against the platform's default CA certs, building a new default
     * TrustManagerFactory on every server check.
     */
    private static class ForSitHttpsTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            TrustManagerFactory tmf;
            try {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore makes the factory load the platform's default
                // trusted CA store.
                tmf.init((KeyStore) null);
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            } catch (KeyStoreException e) {
                throw new CertificateException(e);
            }
            // Only the first X509TrustManager from the factory is consulted. Its exception
            // propagates unchanged, and a normal return means the chain is accepted.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    return;
                }
            }
            // Reached only when the factory yields no X509TrustManager, so the chain is rejected
            // rather than accepted.
            throw new CertificateException("No X509TrustManager available");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }


    /**
     * Trust manager backed only by the local certs; a chain that is trusted by the local certs
     * is accepted, any other chain is rejected.
     */
    private static class ServerSelfSignedTrustManager implements X509TrustManager {


        /**
         * Set by the constructor to the first X509TrustManager built from the pinned store; it
         * stays null if the factory yields none.
         */
        private X509TrustManager localCertTrustManager;

        /**
         * Reads the pinned store at construction. insert later swaps in a new KeyStore object, so
         * this instance keeps judging against the store it was given.
         */
        public ServerSelfSignedTrustManager(KeyStore localCert) throws KeyStoreException, NoSuchAlgorithmException {
            TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            localTrustManagerFactory.init(TrustedKeyStoreConfig.getTrustedKeyStore());
            //调用getTrustManagers()方法，返回TrustManager
            TrustManager[] localTrustManagers = localTrustManagerFactory.getTrustManagers();
            //遍历这个TrustManager，找到一个X509的TrustManager
            for (TrustManager localTrustManager : localTrustManagers) {
                if (localTrustManager instanceof X509TrustManager) {
                    localCertTrustManager = (X509TrustManager) localTrustManager;
                    break;
                }
            }
        }

        /**
         * @param chain    服务器返回过来的证书
         * @param authType 加密算法
         * @throws CertificateException
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            try{
                // When the pinned store accepts the chain, the marker exception is thrown and
                // caught just below only to log that outcome, so the method returns normally.
                localCertTrustManager.checkClientTrusted(chain, authType);
                BOCLFLogUtil.d(TAG, "checkClientTrusted#1 -> server cert is self-signed but included in local certs");
                throw new ServerSelfSignedException();
            } catch (ServerSelfSignedException e) {
                BOCLFLogUtil.d(TAG, "checkClientTrusted#2 -> ServerSelfSignedException");
            } catch (CertificateException e) {
                BOCLFLogUtil.d(TAG, "checkClientTrusted#3 -> server cert is self-signed and is not included in local certs");
                throw e;
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            try{
                // If this passes, the method still returns normally: the ServerSelfSignedException
                // thrown next is caught by the first catch and only logged. So any chain that
                // leads to a pinned cert is accepted.
                localCertTrustManager.checkServerTrusted(chain, authType);

                BOCLFLogUtil.d(TAG, "checkServerTrusted#1 -> server cert is self-signed but included in local certs");
                throw new ServerSelfSignedException();
            } catch (ServerSelfSignedException e) {
                // Java needs this catch ahead of the CertificateException one because the marker
                // is its subclass. Caught there, it would be rethrown and the accepted chain
                // rejected.
                BOCLFLogUtil.d(TAG, "checkServerTrusted#2 -> ServerSelfSignedException");
            } catch (CertificateException e) {
                BOCLFLogUtil.d(TAG, "checkServerTrusted#3 -> server cert is self-signed and is not included in local certs");
                // Any other failure means the chain does not lead to a pinned cert. Rethrowing it
                // fails the handshake.
                throw e;
            }

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports the pinned store's certificates as the acceptable issuers.
            return localCertTrustManager.getAcceptedIssuers();
        }
    }
    /**
     * Trust manager that requires a chain to pass both the default CA check and the local cert pinning;
     * a chain failing the default CA check is reported as self-signed.
     */
    private static class BlockServerSelfSignedTrustManager implements X509TrustManager {

        private X509TrustManager defaultBlockSelfSignedTrustManager; // trust manager that will not trust Self-Signed certs
        private X509TrustManager localCertTrustManager; // trust manager for local signed certs


        /**
         * Both delegates are fixed here: the default CA manager from the platform store, and the
         * pinned manager from TrustedKeyStoreConfig's store as it is now.
         */
        public BlockServerSelfSignedTrustManager(KeyStore localCert) throws KeyStoreException, NoSuchAlgorithmException {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null); // to init a TrustManager with default CA certs

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    defaultBlockSelfSignedTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }

            TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            localTrustManagerFactory.init(TrustedKeyStoreConfig.getTrustedKeyStore());

            TrustManager[] localTrustManagers = localTrustManagerFactory.getTrustManagers();
            for (TrustManager localTrustManager : localTrustManagers) {
                if (localTrustManager instanceof X509TrustManager) {
                    localCertTrustManager = (X509TrustManager) localTrustManager;
                    break;
                }
            }
        }

        /**
         * @param chain    服务器返回过来的证书
         * @param authType 加密算法
         * @throws CertificateException
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            boolean certInDefaultStore = false;
            try{
                defaultBlockSelfSignedTrustManager.checkClientTrusted(chain, authType);
                certInDefaultStore = true;
                localCertTrustManager.checkClientTrusted(chain, authType);

            } catch (CertificateException e) {
                if (certInDefaultStore) {
                    BOCLFLogUtil.d(TAG, "checkClientTrusted#2 -> server cert is NOT self-signed but failed in cert pinning");
                    throw e;
                } else {
                    BOCLFLogUtil.d(TAG, "checkClientTrusted#4 -> server cert is self-signed and is not included in local certs");
                    throw new ServerSelfSignedException();
                }

            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            // Set only after the default CA check passes, so the catch can tell which of the two
            // checks failed. A chain is accepted only when both checks pass.
            boolean certInDefaultStore = false;
            try{
               defaultBlockSelfSignedTrustManager.checkServerTrusted(chain, authType);
                certInDefaultStore = true;
               localCertTrustManager.checkServerTrusted(chain, authType);

            } catch (CertificateException e) {
                if (AppSecuityConfig.SHOW_PRINT_STACK)
                    e.printStackTrace();

                // Example: a chain from a public CA that is absent from the pinned store passes
                // the first check, sets the flag, and the pinning error is rethrown. A self-signed
                // chain fails the first check with the flag false, skips pinning, and becomes
                // ServerSelfSignedException.
                if (certInDefaultStore) {
                    BOCLFLogUtil.d(TAG, "checkServerTrusted#2 -> server cert is NOT self-signed but failed in cert pinning");
                    throw e;
                } else {
                    BOCLFLogUtil.d(TAG, "checkServerTrusted#4 -> server cert is self-signed and is not included in local certs");
                    throw new ServerSelfSignedException();
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Issuers come from the pinned store only, even though acceptance also needs the
            // default CA check.
            return localCertTrustManager.getAcceptedIssuers();
        }
    }


    /**
     * A CertificateException subtype, so it fits the trust-manager signatures while letting
     * callers tell a chain that failed the default CA check apart from a pinning failure.
     */
    static class ServerSelfSignedException extends CertificateException {
        public ServerSelfSignedException() {
            super("ServerSelfSignedException:Certificate in server is self-signed.");
        }
    }


    /**
     * Holds the socket factory together with the exact trust manager its SSLContext was
     * initialised with. getSSLParams sets both fields together.
     */
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;

    }
}
