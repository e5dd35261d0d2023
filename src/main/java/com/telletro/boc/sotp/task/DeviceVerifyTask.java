/*
 * Asks the server to verify this device and returns its answer synchronously. The request carries
 * the OS release, manufacturer, model, a fixed app id, the auth type and the stored key. process
 * starts an AsyncTask and blocks on get() until the HTTP call ends, so callers receive either a
 * SoftTokenDeviceVerifyResponse or null.
 */
package com.telletro.boc.sotp.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.HttpApiClient;
import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyRequest;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyResponse;

import java.util.concurrent.ExecutionException;

public class DeviceVerifyTask {
    private Context context;
    private String authType;

    public DeviceVerifyTask(Context context) {
        this.context = context;
        // Auth type used when the caller gives none.
        authType = "B";
    }

    public DeviceVerifyTask(Context context, String authType) {
        this.context = context;
        this.authType = authType;
    }

    private SoftTokenDeviceVerifyResponse verifyDevice() {
        AsyncTask<Void, Void, SoftTokenDeviceVerifyResponse> task = new AsyncTask<Void, Void, SoftTokenDeviceVerifyResponse>() {
            SoftTokenDeviceVerifyRequest request;

            @Override
            protected void onPreExecute() {
                // Built in onPreExecute, which runs on the thread that calls execute, before
                // doInBackground reads it.
                request = new SoftTokenDeviceVerifyRequest();
                // The OS string is "AOS" followed by the release, e.g. "AOS10", or empty when the
                // release is null.
                request.setOs(Build.VERSION.RELEASE != null ? "AOS" + Build.VERSION.RELEASE : "");
                request.setBrand(Build.MANUFACTURER);
                request.setModel(Build.MODEL);
                request.setAppId("com.example.app");
                request.setAuthType(authType);
                request.setFioId(AppPreferences.getFioKey());
            }

            protected SoftTokenDeviceVerifyResponse doInBackground(Void... arg0) {
                try {
                    HttpApiClient client = new HttpApiClient(context);
                    return client.verifyDevice(request);
                } catch (ServerError e) {
                    e.printStackTrace();
                } catch (CommunicationsException e) {
                    e.printStackTrace();
                }
                // Server and communication errors are printed and become null, so the caller
                // cannot tell them apart.
                return null;
            }
        };

        try {
            // get() waits for doInBackground to finish; an interrupted wait or an exception inside
            // the task also yields null.
            return task.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    public SoftTokenDeviceVerifyResponse process() {
        return verifyDevice();
    }
}
