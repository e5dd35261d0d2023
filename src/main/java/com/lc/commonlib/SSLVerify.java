/*
 * Builds TLS helpers for HTTPS connections. createSSLSocketFactory returns a socket factory that
 * uses the platform's default key and trust managers, or null if setup throws. getHostNameVerifier
 * accepts a host only if it equals the host parsed from Constant.RESTFULLAPI and the platform's
 * default verifier also accepts it for the session. createCertificate parses certificate text into
 * an X509Certificate and returns null, after logging, when parsing fails.
 */
package com.lc.commonlib;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/*************************************************
 * Description: 校验类
 **************************************************/
public class SSLVerify {
    private static X509Certificate createCertificate(String cer) {
        X509Certificate x509Certificate = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // The text is encoded as UTF-8 bytes before parsing, so it must be in a form
            // CertificateFactory reads, such as PEM.
            ByteArrayInputStream bais = new ByteArrayInputStream(cer.getBytes(StandardCharsets.UTF_8));
            x509Certificate = (X509Certificate) cf.generateCertificate(bais);
        } catch (CertificateException e) {
            Logger.getInstance().error(SSLVerify.class, "createCertificate", e);
        }
        return x509Certificate;
    }

    public SSLVerify() {
    }

    // 创建使用系统默认证书校验的SSLSocketFactory
    public static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null key and trust managers makes the context use the platform defaults;
            // only the random source is given explicitly.
            sc.init(null, null, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            // Any failure leaves the factory null, and that null is returned to the caller.
            e.printStackTrace();
        }
        return ssfFactory;
    }

    private static String getDomain() {
        String domian = "";
        try {
            // The API URL is parsed again on every call; a malformed URL leaves the host as "".
            URL url = new URL(Constant.RESTFULLAPI);
            domian = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return domian;
    }

    public static HostnameVerifier getHostNameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                Logger.getInstance().info(SSLVerify.class, "verify:" + hostname);
                // Both checks must pass: the host must match the API host, and the default
                // verifier must accept the session's certificate for that host.
                return AppUtil.isEqual(hostname, getDomain())
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }
}
