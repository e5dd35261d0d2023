package com.nortato.http.bean;

import java.util.List;

/** The server's certificate list: which certificate file serves which (wildcard) domain. */
public class CertificatePinning {
    private String bankId;
    private List<CertificatePinningPath> result;

    public String getBankId() {
        return bankId;
    }

    public List<CertificatePinningPath> getResult() {
        return result;
    }
}
