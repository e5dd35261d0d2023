/*
 * Decides whether this device may use the soft token and returns the verdict to the caller as an
 * activity result. On API 23 and up it first checks fingerprint enrollment, then initialises the
 * FIDO SDK, then runs a device verification and, if that passes, an authenticator check task.
 * Every outcome ends in setResult and finish: failures go through onError, with the error's code
 * as the result code, and success goes through onResult with RESULT_OK and "checkPolicy" set to
 * true. A failed device check can also record a blacklisted authenticator in AppPreferences, and a
 * passing check clears it.
 */
package com.telletro.boc.sotp.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyResponse;
import com.telletro.boc.sotp.task.DeviceVerifyTask;
import com.telletro.boc.sotp.task.FidoAuthenticatorTask;
import com.telletro.boc.sotp.util.SotpNavigator;

import java.util.List;

public class CheckPolicyActivity extends AppCompatActivity
        implements IUafInitialiseCallback, IOperationErrorCallback, FidoAuthenticatorTask.IAuthenticatorCheckResult {
    private final String manufacturer = "samsung";
    /**
     * Stays null below API 23; hasFingerprintHardware fetches it again if it is still null.
     */
    private FingerprintManager fingerprintManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // Fails only when hardware is present, permission is granted and no fingerprint is
            // enrolled, so a device without a fingerprint sensor still goes on to SDK
            // initialisation.
            if (hasFingerprintEnrolled()) {
                // The return skips finish, so the activity stays open until an SDK callback
                // delivers a result.
                FidoSdkHolder.initialise(this, this);
                return;
            } else onError(Error.FINGERPRINT_NOT_FOUND);
        } else onError(Error.INCOMPATIBLE_DEVICE);
        finish();
    }

    // Without usable fingerprint hardware or permission, enrollment is not treated as missing
    private boolean hasFingerprintEnrolled() {
        // Short-circuiting means hasEnrolledFingerprints runs only once hasFingerprintHardware is
        // true, and that requires a non-null manager.
        return (!hasFingerprintHardware() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) || fingerprintManager.hasEnrolledFingerprints();
    }

    private boolean hasFingerprintHardware() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(fingerprintManager == null) fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // isHardwareDetected is evaluated only when the manager exists and USE_FINGERPRINT is
            // granted; without the permission this reports no hardware.
            return (fingerprintManager != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) && fingerprintManager.isHardwareDetected();
        }
        return false;
    }

    @Override
    public void onError(Error error) {
        Intent resultIntent = new Intent();

        resultIntent.putExtra("error", error);
        resultIntent.putExtra("response",false);
        resultIntent.putExtra("hasFingerprint",hasFingerprintHardware());
        // The result code is the error's own code rather than RESULT_CANCELED, so the caller tells
        // failures apart by code.
        setResult(error.getCode(), resultIntent);
        finish();
    }


    /**
     * Left empty so the user cannot dismiss the check; the activity ends only through onError or
     * onResult.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onResult(boolean result, List<List<String>> versions) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("response",result);
        resultIntent.putExtra("hasFingerprint",hasFingerprintHardware());
        resultIntent.putExtra("checkPolicy",true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    @Override
    public void onUafInitialiseComplete() {
        DeviceVerifyTask deviceVerifyTask = new DeviceVerifyTask(FidoSdkHolder.getContext());
        SoftTokenDeviceVerifyResponse deviceVerifyResponse = deviceVerifyTask.process();
        // A null response from process() is reported as DEVICE_CHECKING_ERROR, and nothing is
        // blacklisted.
        if(deviceVerifyResponse == null) onError(Error.DEVICE_CHECKING_ERROR);
        else if(!deviceVerifyResponse.getResult()) {
            // Record which authenticator type was rejected by the device check
            if(SotpNavigator.hasCompleteCredentials(this)){
                // Codes 814 and 557 to 560 mark "F", and 553 to 556 mark "B". Any other failure
                // code leaves the stored blacklist unchanged, and nothing is recorded unless
                // hasCompleteCredentials is true.
                if(deviceVerifyResponse.getCode() == 814 || deviceVerifyResponse.getCode() == 557 || deviceVerifyResponse.getCode() == 558 || deviceVerifyResponse.getCode() == 559 || deviceVerifyResponse.getCode() == 560){
                    AppPreferences.setBlackListAuthenticator("F");
                }
                if(deviceVerifyResponse.getCode() == 553 || deviceVerifyResponse.getCode() == 554 || deviceVerifyResponse.getCode() == 555 || deviceVerifyResponse.getCode() == 556){
                    AppPreferences.setBlackListAuthenticator("B");
                }
            }
            // The server's code becomes the activity result code; for example, a rejection with
            // code 557 finishes with result code 557.
            onError(new Error(deviceVerifyResponse.getCode(), deviceVerifyResponse.getMessage()));
        }
        else{
            // A passing device check removes any authenticator blacklisted by an earlier failed
            // check.
            AppPreferences.setBlackListAuthenticator(null);
            FidoAuthenticatorTask fidoAuthenticatorTask = new FidoAuthenticatorTask();
            fidoAuthenticatorTask.setOnResult(this);
            fidoAuthenticatorTask.setOnError(this);
            // The task reports back through onResult or onError, and both of these set the result
            // and finish.
            fidoAuthenticatorTask.execute((Void) null);
        }
    }

    @Override
    public void onUafInitialiseFailed(int i, String s) {
        // The SDK's failure code and message are discarded; the caller always sees
        // SDK_NOT_INITIALIZE.
        onError(com.telletro.boc.authapp.model.Error.SDK_NOT_INITIALIZE);
    }
}
