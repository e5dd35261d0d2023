/*
 * Removes the local soft-token registration and hands the old FIO key back to the caller. After
 * the FIDO SDK initialises, it calls reenrol, then sends a UAF "Dereg" request if a key ID is
 * stored. Both deregistration callbacks lead to clearRegistration. That method wipes the stored
 * IDs, the two keystore keys and the pre-OTP file, then finishes with either RESULT_OK or
 * USER_NOT_YET_REGISTER.
 */
package com.telletro.boc.sotp.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.sotp.util.KeyStoreHelper;

public class DeregistrationActivity extends AppCompatActivity implements IUafInitialiseCallback, IOperationErrorCallback {

    /**
     * This file is deleted from the app's private storage through the SDK holder's context in
     * clearRegistration.
     */
    private final String preOtpFileName = "encPreOtp";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoSdkHolder.initialise(this, this);
    }

    @Override
    public void onError(com.telletro.boc.authapp.model.Error error) {
        Intent resultIntent = new Intent();

        resultIntent.putExtra("error", error);
        setResult(error.getCode(), resultIntent);
        finish();
    }

    @Override
    public void onUafInitialiseComplete() {
        try {
            // A UafProcessingException is only printed, so deregistration and clearing still go
            // ahead.
            FidoSdkHolder.getFidoSdk().reenrol("D409#0302",AppPreferences.getFioKey(),AppPreferences.getAppId());
        } catch (UafProcessingException e) {
            e.printStackTrace();
        }
        // With no stored key ID there is nothing to send to the SDK, so local data is cleared
        // directly.
        if(!AppPreferences.isBlank(AppPreferences.getKeyId())){
            // Builds a one-element UAF message array: a header with protocol version 1.0, op
            // "Dereg" and the stored appID, plus one authenticator entry pairing the stored AAID
            // with the key ID.
            String data = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\""
                    + AppPreferences.getAppId()
                    + "\"},\"authenticators\":[{\"aaid\":\""
                    + AppPreferences.getNativeAaid()
                    + "\",\"keyID\":\""+ AppPreferences.getKeyId()
                    +"\"}]}]";

            // Both callbacks clear the registration, so local state is wiped even when SDK
            // deregistration fails.
            FidoSdkHolder.getFidoSdk().deregister(data, new IUafDeregistrationCallback() {
                @Override
                public void onUafDeregistrationComplete() {
                    clearRegistration();
                }

                @Override
                public void onUafDeregistrationFailed(int i, String s) {
                    clearRegistration();
                }
            });
        }else clearRegistration();
    }

    @Override
    public void onUafInitialiseFailed(int i, String s) {
        // If initialisation fails, nothing is deregistered or cleared.
        onError(com.telletro.boc.authapp.model.Error.SDK_NOT_INITIALIZE);
    }

    private void clearRegistration(){
        AppPreferences.setKeyId(null);
        AppPreferences.setPasscodeKeyId(null);
        AppPreferences.setAppId(null);
        AppPreferences.setNativeAaid(null);
        AppPreferences.setOfflineCurrentAttempts(-1);
        KeyStoreHelper.deleteKey("POTP_RSA_KEY");
        KeyStoreHelper.deleteKey("OT_RSA_KEY");
        FidoSdkHolder.getContext().deleteFile(preOtpFileName);

        // The FIO key is read after the other fields are wiped but before it is cleared itself, so
        // it can be returned. If it is blank, the error path leaves the FIO key and the blacklist
        // untouched.
        String oldFioKey = AppPreferences.getFioKey();
        if(AppPreferences.isBlank(oldFioKey)) onError(Error.USER_NOT_YET_REGISTER);
        else{
            AppPreferences.setFioKey(null);
            AppPreferences.setBlackListAuthenticator(null);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("response", oldFioKey);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
