/*
 * Static entry points that open the soft-token screens (pre-registration, registration,
 * authentication, pre-authentication, deregistration and policy check) through
 * startActivityForResult with fixed request codes, plus a few helpers that read or write app
 * preferences. Arguments travel to each screen as Intent extras under string keys that the target
 * activity has to read back with the same names. Several methods first store the caller activity
 * as the FidoSdkHolder context when none is set, before touching AppPreferences or FidoSdkHolder.
 * Authentication goes through launchAuth, which may substitute placeholder transaction data and
 * then either opens the offline screen at once or checks the online state on a background thread
 * before choosing.
 */
package com.telletro.boc.sotp.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyResponse;
import com.telletro.boc.sotp.task.DeviceVerifyTask;
import com.telletro.boc.sotp.task.RegistrationResponseTask;
import com.telletro.boc.sotp.ui.AuthActivity;
import com.telletro.boc.sotp.ui.CheckPolicyActivity;
import com.telletro.boc.sotp.ui.DeregistrationActivity;
import com.telletro.boc.sotp.ui.OfflineAuthActivity;
import com.telletro.boc.sotp.ui.PreAuthentication;
import com.telletro.boc.sotp.ui.PreRegistrationActivity;
import com.telletro.boc.sotp.ui.RegistrationActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Final with a private constructor, so it is used only through its static methods.
 */
public final class SotpNavigator {

    /**
     * Request codes handed to startActivityForResult; the caller's onActivityResult tells which
     * screen returned by comparing against these distinct values.
     */
    public static final int REQ_REGISTRATION = 11;
    public static final int REQ_AUTH = 21;
    public static final int REQ_DEREGISTRATION = 31;
    public static final int REQ_CHECK_POLICY = 41;
    public static final int REQ_PRE_REGISTRATION = 61;
    public static final int REQ_PRE_AUTHENTICATION = 71;

    private SotpNavigator() {
    }

    /**
     * Opens the deregistration screen with REQ_DEREGISTRATION and no extras.
     */
    public static void startDeregistration(final Activity callerActivity) {
        launchDeregistration(callerActivity, REQ_DEREGISTRATION);
    }

    private static void launchDeregistration(Activity callerActivity, int reqCode) {
        Intent sotpIntent = new Intent(callerActivity, DeregistrationActivity.class);
        callerActivity.startActivityForResult(sotpIntent, reqCode);

    }

    /**
     * Formats the date and stores the text under the given preference key, e.g. a time of
     * 14:05:09.042 in a +0800 zone gives a string ending in T14:05:09.042+0800.
     */
    public static void storeTimestamp(Activity activity, String timestampKey, Date timestamp) {
        // An existing context is kept; this activity is stored only when none has been set yet.
        if (FidoSdkHolder.getContext() == null) {
            FidoSdkHolder.setContext(activity);
        }

        // A fresh formatter on each call means no SimpleDateFormat instance is shared between
        // threads; it uses the device's default time zone, so the offset in the text is that
        // zone's.
        String lastViewDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(timestamp);
        AppPreferences.setLastViewDate(timestampKey, lastViewDate);
    }

    /**
     * Saves whether offline fingerprint use is allowed, after the same context check as
     * storeTimestamp.
     */
    public static void storeFlag(Activity activity, boolean flag) {
        if (FidoSdkHolder.getContext() == null) {
            FidoSdkHolder.setContext(activity);
        }

        AppPreferences.setOfflineFpAllowed(flag);
    }

    /**
     * No screen is launched here; the raw response string goes straight to
     * RegistrationResponseTask.process().
     */
    public static void processRegistrationResponse(final String registrationResponse) {
        new RegistrationResponseTask(registrationResponse).process();
    }

    /**
     * Uses its own fixed request code and has no variant that accepts a custom one.
     */
    public static void startPreRegistration(final String cin, final String channel, final String fioId, final String authType, final Activity callerActivity) {
        Intent sotpIntent = new Intent(callerActivity, PreRegistrationActivity.class);
        sotpIntent.putExtra("channel", channel);
        sotpIntent.putExtra("cin", cin);
        sotpIntent.putExtra("fioId", fioId);
        sotpIntent.putExtra("authType", authType);
        callerActivity.startActivityForResult(sotpIntent, REQ_PRE_REGISTRATION);
    }

    /**
     * Public wrapper that always uses REQ_REGISTRATION.
     */
    public static void startRegistration(final String cin, final String channel,
                                         final String device, final String appId,
                                         final String fioRequestResponse,
                                         final Activity callerActivity) {
        launchRegistration(cin, channel, device, appId, fioRequestResponse, callerActivity, REQ_REGISTRATION);
    }

    private static void launchRegistration(String cin, String channel, String device, String appId, String fioRequestResponse, Activity callerActivity, int reqCode) {
        Intent sotpIntent = new Intent(callerActivity, RegistrationActivity.class);
        sotpIntent.putExtra("channel", channel);
        sotpIntent.putExtra("cin", cin);
        // The device argument travels under the key "deviceToken", so the receiving screen must
        // read that key rather than "device".
        sotpIntent.putExtra("deviceToken", device);
        sotpIntent.putExtra("appId", appId);
        sotpIntent.putExtra("fioRequestResponse", fioRequestResponse);
        callerActivity.startActivityForResult(sotpIntent, reqCode);
    }

    public static void startAuth(final String device, final String txnData,
                                 final String authType, final String usageCode,
                                 final boolean displayIndicator, final boolean onlineIndicator,
                                 final boolean allowSmsOtpAuthSwitching,
                                 final String wordingIndicator, final String specWordIndicator,
                                 String data1,
                                 final Activity callerActivity) {
        launchAuth(device, txnData, authType, usageCode, displayIndicator, onlineIndicator, allowSmsOtpAuthSwitching, wordingIndicator, specWordIndicator, true, data1, callerActivity, REQ_AUTH);
    }

    /**
     * Public, unlike the other launch methods, so a caller can choose its own request code and
     * inAppIndicator; startAuth always passes true and REQ_AUTH.
     */
    public static void launchAuth(final String device, final String txnData,
                                  final String authType, final String usageCode,
                                  final boolean displayIndicator, final boolean onlineIndicator,
                                  final boolean allowSmsOtpAuthSwitching,
                                  final String wordingIndicator, final String specWordIndicator,
                                  boolean inAppIndicator, String data1,
                                  final Activity callerActivity, final int reqCode) {

        String updatedTxnData = txnData;

        // Usage code "S" without transaction data gets a placeholder value
        if (AppPreferences.isBlank(txnData) && !AppPreferences.isBlank(usageCode) && usageCode.equalsIgnoreCase("S")) {
            // The comparison ignores case, so usage code "s" also matches; blank txnData with
            // usage code "S" becomes "999999", while any non-blank txnData passes through
            // unchanged.
            updatedTxnData = "999999";
        }

        // Launch online or offline activity based on the onlineIndicator value
        if (!onlineIndicator) {
            // When onlineIndicator is false the offline screen opens directly, with no
            // connectivity check.
            launchOfflineAuth(device, updatedTxnData, authType, usageCode, displayIndicator, wordingIndicator, specWordIndicator, inAppIndicator, data1, callerActivity, reqCode);
        } else {
            // True only means "try online": the background check can still fall back to the
            // offline screen.
            authenticateAsync(device, updatedTxnData, authType, usageCode,
                    displayIndicator, allowSmsOtpAuthSwitching, wordingIndicator, specWordIndicator, inAppIndicator, data1, callerActivity, reqCode);
        }
    }

    /**
     * Public wrapper that always uses REQ_PRE_AUTHENTICATION.
     */
    public static void startPreAuthentication(final String deviceToken, final String authType, final boolean onlineIndicator, final String securityTips, final boolean useSMSOTPAuth, String wordingIndicator, String specWordIndicator, String data1, final Activity callerActivity) {
        launchPreAuthentication(deviceToken, authType, onlineIndicator, securityTips, useSMSOTPAuth, wordingIndicator, specWordIndicator, data1, callerActivity, REQ_PRE_AUTHENTICATION);
    }

    private static void launchPreAuthentication(final String deviceToken, final String authType, final boolean onlineIndicator, final String securityTips, final boolean useSMSOTPAuth, String wordingIndicator, String specWordIndicator, String data1, final Activity callerActivity, int reqCode) {
        Intent sotpIntent = new Intent(callerActivity, PreAuthentication.class);
        sotpIntent.putExtra("authType", authType);
        sotpIntent.putExtra("deviceToken", deviceToken);
        sotpIntent.putExtra("onlineIndicator", onlineIndicator);
        sotpIntent.putExtra("securityTips", securityTips);
        // The useSMSOTPAuth argument travels under the key "smsOtpAuthSwitching".
        sotpIntent.putExtra("smsOtpAuthSwitching", useSMSOTPAuth);
        sotpIntent.putExtra("wordingIndicator", wordingIndicator);
        sotpIntent.putExtra("specWordIndicator", specWordIndicator);
        sotpIntent.putExtra("data1", data1);

        callerActivity.startActivityForResult(sotpIntent, reqCode);
    }

    /**
     * Opens the policy-check screen with REQ_CHECK_POLICY and no extras.
     */
    public static void startCheckPolicy(final Activity callerActivity) {
        launchCheckPolicy(callerActivity, REQ_CHECK_POLICY);
    }

    private static void launchCheckPolicy(Activity callerActivity, int reqCode) {
        Intent sotpIntent = new Intent(callerActivity, CheckPolicyActivity.class);
        callerActivity.startActivityForResult(sotpIntent, reqCode);
    }

    /**
     * Takes no SMS-OTP switching argument, so the offline screen gets no
     * "allowSmsOtpAuthSwitching" extra, unlike launchAuthActivity.
     */
    private static void launchOfflineAuth(final String device, final String txnData,
                                          final String authType, final String usageCode,
                                          final boolean displayIndicator, final String wordingIndicator,
                                          final String specWordIndicator,
                                          final boolean inAppIndicator,
                                          String data1,
                                          final Activity callerActivity, final int reqCode) {
        Intent sotpIntent = new Intent(callerActivity, OfflineAuthActivity.class);
        sotpIntent.putExtra("deviceToken", device);

        sotpIntent.putExtra("txnData", txnData);
        // A blank authType is sent as "B"; any other value passes through unchanged.
        sotpIntent.putExtra("authType", AppPreferences.isBlank(authType) ? "B" : authType);
        sotpIntent.putExtra("usageCode", usageCode);
        sotpIntent.putExtra("displayIndicator", displayIndicator);
        sotpIntent.putExtra("inAppIndicator", inAppIndicator);
        sotpIntent.putExtra("wordingIndicator", wordingIndicator);
        sotpIntent.putExtra("specWordIndicator", specWordIndicator);
        sotpIntent.putExtra("data1", data1);
        callerActivity.startActivityForResult(sotpIntent, reqCode);
    }

    // Checks the online state in the background, then launches online or offline authentication
    private static void authenticateAsync(final String device, final String txnData,
                                          final String authType, final String usageCode,
                                          final boolean displayIndicator,
                                          final boolean allowSmsOtpAuthSwitching,
                                          final String wordingIndicator, final String specWordIndicator,
                                          final boolean inAppIndicator,
                                          String data1,
                                          final Activity callerActivity, final int reqCode) {
        // doInBackground runs off the main thread, so the status query and its timeout do not
        // block the UI, while onPostExecute runs back on the main thread, where the activity is
        // started; the task keeps a reference to callerActivity until it finishes.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean onlineFlag;
                if (FidoSdkHolder.getContext() == null) {
                    FidoSdkHolder.setContext(callerActivity);
                }
                // The auth state handler is created lazily, the first time a status query needs
                // it.
                if (FidoSdkHolder.getAuthStateHandler() == null) {
                    FidoSdkHolder.initAuthStateHandler(callerActivity);
                }
                // The wait is bounded by the online-connection timeout from preferences, and the
                // query may yield null.
                onlineFlag = FidoSdkHolder.getAuthStateHandler().queryStatus(AppPreferences.getOnlineConnTimeout());
                // Both branches return onlineFlag unchanged, so a null result is passed on to
                // onPostExecute as null.
                if (onlineFlag != null) {
                    return onlineFlag;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean onlineFlag) {
                // Only an explicit true opens the online screen; false and null both fall back to
                // offline authentication.
                if (onlineFlag != null && onlineFlag) {
                    launchAuthActivity(device, txnData, authType, usageCode, displayIndicator, allowSmsOtpAuthSwitching, wordingIndicator, specWordIndicator, inAppIndicator, data1, callerActivity, reqCode);
                } else {
                    launchOfflineAuth(device, txnData, authType, usageCode, displayIndicator, wordingIndicator, specWordIndicator, inAppIndicator, data1, callerActivity, reqCode);
                }
            }
        }.execute();
    }

    /**
     * Builds the same extras as launchOfflineAuth, plus "allowSmsOtpAuthSwitching", under the same
     * "B" default for a blank authType.
     */
    private static void launchAuthActivity(String device, String txnData, String authType, String usageCode, boolean displayIndicator, boolean allowSmsOtpAuthSwitching, String wordingIndicator, String specWordIndicator, boolean inAppIndicator, String data1, Activity callerActivity, int reqCode) {
        Intent sotpIntent = new Intent(callerActivity, AuthActivity.class);
        sotpIntent.putExtra("deviceToken", device);
        sotpIntent.putExtra("txnData", txnData);
        sotpIntent.putExtra("authType", AppPreferences.isBlank(authType) ? "B" : authType);
        sotpIntent.putExtra("usageCode", usageCode);
        sotpIntent.putExtra("displayIndicator", displayIndicator);
        sotpIntent.putExtra("allowSmsOtpAuthSwitching", allowSmsOtpAuthSwitching);
        sotpIntent.putExtra("inAppIndicator", inAppIndicator);
        sotpIntent.putExtra("wordingIndicator", wordingIndicator);
        sotpIntent.putExtra("specWordIndicator", specWordIndicator);
        sotpIntent.putExtra("data1", data1);
        callerActivity.startActivityForResult(sotpIntent, reqCode);
    }

    /**
     * Requires a non-blank fioKey and appId and at least one non-blank key id: with fioKey and
     * appId set, keyId blank and passcodeKeyId set the result is true, but with both key ids blank
     * it is false.
     */
    public static boolean hasCompleteCredentials(Activity callerActivity) {
        if (FidoSdkHolder.getContext() == null) {
            FidoSdkHolder.setContext(callerActivity);
        }

        if (AppPreferences.isBlank(AppPreferences.getFioKey()) || AppPreferences.isBlank(AppPreferences.getAppId()) ||
                (AppPreferences.isBlank(AppPreferences.getKeyId()) && AppPreferences.isBlank(AppPreferences.getPasscodeKeyId()))) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when every check passes: API level 23 or above, a fingerprint service
     * exists, USE_FINGERPRINT is granted, hardware is detected, and device verification returns a
     * non-null response whose result is true.
     */
    public static boolean isFingerprintAuthAvailable(Activity callerActivity) {

        if (FidoSdkHolder.getContext() == null) {
            FidoSdkHolder.setContext(callerActivity);
        }

        Boolean isFidoSupported = false;
        // Below API 23 isFidoSupported stays false, yet the device-verify call further down still
        // runs.
        if (Build.VERSION.SDK_INT >= 23) {
            // FINGERPRINT_SERVICE is the static Context constant, read here through the context
            // instance.
            FingerprintManager fingerprintManager = (FingerprintManager) FidoSdkHolder.getContext().getSystemService(FidoSdkHolder.getContext().FINGERPRINT_SERVICE);
            if (fingerprintManager != null && ActivityCompat.checkSelfPermission(FidoSdkHolder.getContext(), android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                isFidoSupported = fingerprintManager.isHardwareDetected();
            }
        }
        // process() is called directly, so this method returns only after device verification has
        // finished.
        SoftTokenDeviceVerifyResponse verifyResponse = new DeviceVerifyTask(FidoSdkHolder.getContext()).process();
        // isFidoSupported is unboxed, and the && chain short-circuits, so getResult() is called
        // only when the first check passed and the response is non-null.
        return (isFidoSupported && (verifyResponse != null) && verifyResponse.getResult());
    }
}
