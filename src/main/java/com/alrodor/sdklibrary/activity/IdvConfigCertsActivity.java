/*
 * Finishes right away with result code 258 when HttpClientManager.trustedCertificates is non-null
 * and non-empty, and 259 otherwise; both results carry an empty intent.
 */
package com.alrodor.sdklibrary.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alrodor.sdklibrary.net.HttpClientManager;

public class IdvConfigCertsActivity extends IdvBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null!=HttpClientManager.trustedCertificates && HttpClientManager.trustedCertificates.length!=0){
            Intent intent = new Intent();
            setResult(258, intent);
            finish();
        }else{
            Intent intent = new Intent();
            setResult(259, intent);
            finish();
        }
    }

    @Override
    public void bindViews() {

    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void initData() {

    }
}
