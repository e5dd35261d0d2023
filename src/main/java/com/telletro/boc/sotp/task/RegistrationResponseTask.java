/*
 * Turns a URL-safe Base64 JSON registration confirmation into SoftTokenRegResponseResponse, and in
 * process applies it. It reports the results to the FIDO SDK, throws FidoAppException on a missing
 * reply or a failing response code, and then updates stored preferences, the fingerprint key, the
 * passcode counter and the pre-OTP material. Construction swallows decode errors and leaves the
 * reply null, which process turns into error 901.
 */
package com.telletro.boc.sotp.task;

import android.os.Build;
import android.util.Base64;

import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.exception.FidoAppException;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.UpdateFingerPrint;
import com.telletro.boc.sotp.util.KeyStoreHelper;
import com.telletro.boc.sotp.model.SoftTokenRegResponseResponse;

public class RegistrationResponseTask {
    private JsonMapper jsonMapper = new JsonMapper();
    private SoftTokenRegResponseResponse response;
    private final String oemName = "samsung";

    /**
     * A blank input, or one that fails Base64 decoding or JSON mapping, leaves response null; the
     * exception is only printed.
     */
    public RegistrationResponseTask(String response) {
        if (!AppPreferences.isBlank(response)) {
            try {
                // URL_SAFE decoding expects the '-' and '_' alphabet; the bytes become a String in
                // the platform default charset.
                this.response = jsonMapper.fromJson(new String(Base64.decode(response, Base64.URL_SAFE)), SoftTokenRegResponseResponse.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.response = null;
            }
        } else {
            this.response = null;
        }

    }

    public void process() {
        if (this.response == null) {
            throw new FidoAppException(new Error(901, "Unable to connect to the server.  Is the server running?"));
        }

        // Both confirmations go to the SDK before the codes are checked, so the SDK learns the
        // outcome even when process then throws.
        if(response.isNewRegInd()) {
            FidoSdkHolder.getFidoSdk().notifyUafResult(response.getFidoSilentRegistrationConfirmation(), response.getFidoSilentResponseCode().shortValue());
        }
        FidoSdkHolder.getFidoSdk().notifyUafResult(response.getFidoRegistrationConfirmation(), response.getFidoResponseCode().shortValue());

        // For a new registration the silent code is checked first. Example: silent 1200 and
        // regular 1500 passes the silent check and throws with 1500, while silent 1300 throws with
        // 1300 and its message.
        if(response.isNewRegInd() && response.getFidoSilentResponseCode().intValue() != 1200) {
            throw new FidoAppException(new Error(response.getFidoSilentResponseCode().intValue(), response.getFidoSilentResponseMsg()));
        } else if(response.getFidoResponseCode().intValue() != 1200) {
            throw new FidoAppException(new Error(response.getFidoResponseCode().intValue(), response.getFidoResponseMsg()));
        }
        // A new registration for a fioId different from the stored one clears four stored ids;
        // below they are refilled only from non-blank reply values.
        if (!AppPreferences.isBlank(AppPreferences.getFioKey()) && response.isNewRegInd() && !AppPreferences.getFioKey().equals(response.getFioId())) {
            AppPreferences.setKeyId(null);
            AppPreferences.setPasscodeKeyId(null);
            AppPreferences.setAppId(null);
            AppPreferences.setNativeAaid(null);
        }

        // Update the fingerprint on Samsung devices below API 23 and on every device from API 23
        if (response.isNewRegInd() && ((Build.VERSION.SDK_INT < 23 && Build.MANUFACTURER.toLowerCase().matches("samsung")) || Build.VERSION.SDK_INT >= 23)) {
            UpdateFingerPrint updateFPTask = new UpdateFingerPrint(FidoSdkHolder.getContext(), "default_key", true);
            updateFPTask.process();
        }

        // The passcode counter is cleared only when the reply carries a passcode key id.
        if (!AppPreferences.isBlank(response.getPasscodeKeyId())) {
            AppPreferences.clearPasscodeCounter();
        }

        if(response.getEncOTP() != null) {
            String encOtp = response.getEncOTP();
            // Failures here are printed and swallowed, so the remaining updates and the key
            // deletion still run.
            try {
                EncryptPreOtpTask otTask = new EncryptPreOtpTask(encOtp, "OT_RSA_KEY");
                otTask.process();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        AppPreferences.setOfflineCurrentAttempts(-1);
        AppPreferences.setOfflineFpAllowed(true);

        // Each stored value is replaced only by a non-blank reply value, so a blank one keeps the
        // current value, or the null set above.
        if (!AppPreferences.isBlank(response.getKeyId())) {
            AppPreferences.setKeyId(response.getKeyId());
        }
        if (!AppPreferences.isBlank(response.getAppId())) {
            AppPreferences.setAppId(response.getAppId());
        }
        if (!AppPreferences.isBlank(response.getPasscodeKeyId())) {
            AppPreferences.setPasscodeKeyId(response.getPasscodeKeyId());
        }
        if (!AppPreferences.isBlank(response.getAaidForKeyId())) {
            AppPreferences.setNativeAaid(response.getAaidForKeyId());
        }
        // Stored without a blank check, so the next comparison above uses whatever fioId this
        // reply held.
        AppPreferences.setFioKey(response.getFioId());

        // Runs last, after the pre-OTP step that names this key; an earlier throw from the code
        // checks leaves the key in place.
        KeyStoreHelper.deleteKey("OT_RSA_KEY");
    }
}
