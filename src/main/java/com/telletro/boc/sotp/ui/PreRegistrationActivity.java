/*
 * Prepares a soft-token registration request without a layout. onCreate only starts FIDO SDK
 * initialisation, and the work runs in onUafInitialiseComplete. There the requested auth type is
 * normalised and the device is checked with DeviceVerifyTask. A SoftTokenRegRequest is then built
 * either directly, when no fioId is given, or through CreatePreRegistrationRequestTask, whose
 * post-execute handler calls back onSuccess or onError. onSuccess returns the request as
 * Base64-encoded JSON under "response" with RESULT_OK; onError returns the error under "error"
 * with its code as the result code, and both then finish the activity.
 */
package com.telletro.boc.sotp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyResponse;
import com.telletro.boc.sotp.model.SoftTokenRegRequest;
import com.telletro.boc.sotp.task.CreatePreRegistrationRequestTask;
import com.telletro.boc.sotp.task.DefaultCreatePreRegistrationRequestPostExecute;
import com.telletro.boc.sotp.task.DeviceVerifyTask;
import com.telletro.boc.sotp.util.LocaleUtil;

import java.io.UnsupportedEncodingException;

public class PreRegistrationActivity extends AppCompatActivity implements IUafInitialiseCallback, IOperationErrorCallback, DefaultCreatePreRegistrationRequestPostExecute.ICreateAuthenticationResponseSuccess {

    public static final String EXTRA_IN_CIN = "cin";
    public static final String EXTRA_IN_CHANNEL = "channel";
    public static final String EXTRA_IN_FIO_ID = "fioId";
    public static final String EXTRA_IN_AUTH_TYPE = "authType";

    /**
     * Serialises the outgoing request in onSuccess.
     */
    private JsonMapper requestEncoder = new JsonMapper();

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtil.setAppLocale(newBase, AppPreferences.getLocale(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No content view is set; this activity only produces a result once initialisation calls
        // back.
        FidoSdkHolder.initialise(this, this);
    }

    @Override
    public void onError(Error error) {
        Intent intent = new Intent();
        intent.putExtra("error", error);
        setResult(error.getCode(), intent);
        finish();
    }

    @Override
    public void onSuccess(SoftTokenRegRequest value) {
        if (value != null) {
            // The language comes from AppPreferences and is set only when the request is non-null;
            // a null request is still encoded and returned.
            value.setLang(AppPreferences.getDefaultLocale());
        }
        Intent intent = new Intent();
        String response = requestEncoder.toJson(value);
        try {
            // The JSON is UTF-8 encoded and then Base64-encoded; every Java platform supports
            // UTF-8, so the catch is not reached in practice.
            intent.putExtra("response", Base64.encodeToString(response.getBytes("UTF-8"), 10));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onUafInitialiseComplete() {
        Error error;

        // A missing or blank authType defaults to "B", and upper-casing lets "p" pass as "P".
        String authType = getIntent().getExtras().getString(EXTRA_IN_AUTH_TYPE, null);
        if (AppPreferences.isBlank(authType)) {
            authType = "B";
        }
        authType = authType.toUpperCase();

        // Anything other than P, F or B ends with INVALID_AUTH_TYPE; for example "x" becomes "X"
        // and fails.
        if (authType.equals("P")
                || authType.equals("F")
                || authType.equals("B")) {

            DeviceVerifyTask deviceVerifyTask = new DeviceVerifyTask(this, authType);
            // process() is called directly and returns the verification; a null return means no
            // answer and ends with DEVICE_CHECKING_ERROR.
            SoftTokenDeviceVerifyResponse response = deviceVerifyTask.process();

            if (response != null) {
                if (!response.getResult()) {
                    // Code 814 falls back to PIN authentication
                    if (response.getCode() == 814) {
                        authType = "P";
                    } else {
                        error = new Error(response.getCode(), response.getMessage());
                        onError(error);
                        return;
                    }
                }

                // Without a fioId the request is returned at once and no task runs, carrying the
                // cin and channel extras and the possibly downgraded authType.
                String fioId = getIntent().getExtras().getString(EXTRA_IN_FIO_ID, null);
                if (AppPreferences.isBlank(fioId)) {
                    SoftTokenRegRequest softTokenRegRequest = new SoftTokenRegRequest();
                    softTokenRegRequest.setAsKey(getIntent().getExtras().getString(EXTRA_IN_CIN, null));
                    softTokenRegRequest.setChannel(getIntent().getExtras().getString(EXTRA_IN_CHANNEL, null));
                    softTokenRegRequest.setAuthType(authType);

                    onSuccess(softTokenRegRequest);

                } else {

                    // A given fioId must equal the stored FIO key exactly; if no key is stored or
                    // it differs, the user counts as not registered.
                    if (AppPreferences.isBlank(AppPreferences.getFioKey()) || !fioId.equals(AppPreferences.getFioKey())) {
                        error = Error.USER_NOT_YET_REGISTER;
                        onError(error);
                        return;
                    }

                    SoftTokenRegRequest softTokenRegRequest = new SoftTokenRegRequest();
                    softTokenRegRequest.setAsKey(getIntent().getExtras().getString(EXTRA_IN_CIN, null));
                    softTokenRegRequest.setChannel(getIntent().getExtras().getString(EXTRA_IN_CHANNEL, null));
                    softTokenRegRequest.setAuthType(authType);
                    softTokenRegRequest.setFioId(fioId);

                    // The handler holds the built request and reports back through this activity's
                    // onSuccess or onError once the task completes.
                    CreatePreRegistrationRequestTask task = new CreatePreRegistrationRequestTask();
                    DefaultCreatePreRegistrationRequestPostExecute postExecute = new DefaultCreatePreRegistrationRequestPostExecute();
                    postExecute.setOnError(this);
                    postExecute.setOnSuccess(this);

                    postExecute.setSoftTokenRegRequest(softTokenRegRequest);

                    task.setOnPostExecute(postExecute);
                    task.execute(new Void[]{null});
                }
            } else {
                error = Error.DEVICE_CHECKING_ERROR;
                onError(error);
            }
        } else {
            error = Error.INVALID_AUTH_TYPE;
            onError(error);
        }

    }

    @Override
    public void onUafInitialiseFailed(int theErrorCode, String theErrorMessage) {
        // If initialisation fails, every check is skipped and the activity finishes with
        // SDK_NOT_INITIALIZE.
        onError(Error.SDK_NOT_INITIALIZE);
    }

}
