/*
 * Reply frame whose result is a CertificatePinning bean, exposed through a plain getter.
 */
package com.nortato.http.response;

import com.nortato.http.bean.CertificatePinning;

public class CertificatePinningResp extends BaseResp {
    private CertificatePinning result;

    public CertificatePinning getResult() {
        return result;
    }
}
