/*
 * Headless activity that reports through its result code whether HttpClientManager holds trusted
 * certificates. The code is 1284 for a non-null, non-empty array and 1285 otherwise, and the
 * activity finishes right away.
 */
package com.dalsabex.libproject.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dalsabex.libproject.http.HttpClientManager;

public class FRPConfigCertsActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(HttpClientManager.trustedCertificates!=null &&HttpClientManager.trustedCertificates.length!=0){
            setResult(1284,new Intent());
        }else{
            setResult(1285,new Intent());
        }
        finish();
    }
}
