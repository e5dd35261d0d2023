/*
 * One domain and the certificate path given for it, read through getters only.
 */
package com.nortato.http.bean;

public class CertificatePinningPath {
    private String domain;
    private String path;

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }
}
