/*
 * Turns the results of activities started with numeric request codes into script strings of the
 * form actionCallback(module, event, payload, error) and posts them on the app's EventBus.
 * handleActivityResult switches on the request code: on RESULT_OK it puts the response data in the
 * payload slot and leaves error empty, and otherwise it hands the intent to handleFailureResult.
 * That method uses the same callback name with an empty payload and the error code in the error
 * slot. Most messages go out under "key_load_fio_js_in_mbk", but a request 71 failure either shows
 * a localized dialog or picks a key from the static AppConstants.isActiveFlag. Codes 10 to 50 also
 * clear a busy flag on the FidoBean once their result arrives.
 */
package com.brilalix.com.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.bean.FidoBean;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.widget.biometric.BiometricChecker;
import com.telletro.boc.authapp.http.AuthAppLauncher;

public class FidoResultHandler {

    private static final String LOG_TAG = "m";

    private static FidoResultHandler instance;

    public final static int CODE_60 = 60;
    public final static int CODE_70 = 70;
    public final static int CODE_80 = 80;
    public final static int CODE_90 = 90;
    public final static int CODE_100 = 100;

    /**
     * Lazily creates the one shared instance. The second null check inside the lock stops two
     * threads that both saw null from each constructing one.
     */
    public static FidoResultHandler getInstance()
    {
        if(instance == null)
        {
            synchronized (FidoResultHandler.class)
            {
                if(instance == null)
                {
                    instance = new FidoResultHandler();
                }
            }
        }

        return instance;
    }

    /**
     * Left-pads a code to four characters when it has two or three digits, for example "820" to
     * "0820" and "16" to "0016". Other lengths pass through unchanged, so "3" stays "3" and an
     * empty string stays empty.
     */
    private String padErrorCode(String errorCode)
    {
        int length = errorCode.length();
        StringBuilder sb = new StringBuilder(errorCode);

        if(length == 2){
            sb.insert(0, "00");
        } else if (length == 3){
            sb.insert(0, "0");
        }

        return sb.toString();
    }

    /**
     * Builds the failure callback for a request code and posts it, or for request 71 on devices
     * without fingerprint API support shows an error dialog instead. Request codes not listed in
     * the switch leave json empty, so nothing is posted.
     */
    public void handleFailureResult(MainActivity activity, int requestCode, int resultCode, Intent data)
    {
        String errorMsg = "";
        Integer errorCode = null;
        // If data is null or carries no "error" extra, the exception from dereferencing it is
        // swallowed, errorCode stays null and errorMsg stays the empty string.
        try {
            com.telletro.boc.authapp.model.Error error = (com.telletro.boc.authapp.model.Error) data.getSerializableExtra("error");
            errorCode = error.getCode();
            Logger.debug(LOG_TAG, "got error: code->" + errorCode);
            Logger.debug(LOG_TAG, "got error: message->" + error.getMessage());
            Logger.debug(LOG_TAG, "got error: fidoMessage->" + error.getFidoMessage());
        }catch (Exception exception){
        }

        if(errorCode != null){
            errorMsg = errorMsg + errorCode;
        }

        // Strips minus signs so a negative code such as -808 becomes "808", which is the form the
        // request 71 comparisons below expect.
        errorMsg = errorMsg.replace("-", "");

        String json = "";

        switch (requestCode)
        {
            case 10:
                json = "actionCallback('fingerprint','registrationFinish','','" + errorMsg + "')";
                break;

            case 11:
                json = "actionCallback('softToken','requestInitRegistrationProcessFinish','','" + errorMsg + "')";
                break;

            case 20:
                json = "actionCallback('fingerprint','authenticationV2Response','','" + errorMsg + "')";
                break;

            case 21:
                json = "actionCallback('softToken','requestOTPResultFinish','','" + errorMsg + "')";
                break;

            case 30:
                json = "actionCallback('fingerprint','postDeregistrationResult','','" + errorMsg + "')";
                break;

            case 31:
                json = "actionCallback('softToken','requestDeRegistrationSoftTokenCompleted','','" + errorMsg + "')";
                break;

            case 40:
                json = "actionCallback('fingerprint','checkDeviceModel','','" + errorMsg + "')";
                break;

            case 41:
                // Unlike the other failure cases, this one still reports the capability flags,
                // guarding against a null intent. With no data the payload is
                // {"supportFido":"false","hasFingerPrint":"false"}.
                boolean supportFido = data != null && data.getBooleanExtra("response", false);
                boolean hasFingerprint = data != null && data.getBooleanExtra("hasFingerprint", false);
                String msg = "{\"supportFido\":\""+supportFido+"\",\"hasFingerPrint\":\""+hasFingerprint+"\"}";
                json = "actionCallback('softToken','checkDeviceModelFinish','" + msg + "','" + errorMsg + "')";
                break;

            case 50:
                json = "actionCallback('fingerprint','getFioId','','" + errorMsg + "')";
                break;

            case 61:
                json = "actionCallback('softToken','requestInitRegistrationCINFinish','','" + errorMsg + "')";
                break;

            case 71:
                // The dialogs are shown only when BiometricChecker.isSupportFingerPrintAPI returns
                // false. In that branch json stays empty, so the final post is skipped and the
                // dialog is the only outcome.
                if (!BiometricChecker.isSupportFingerPrintAPI(activity)){
                    if("820".equals(errorMsg)){
                        // Each dialog text is a localized message followed by "FJ" and the padded
                        // code, for example "...FJ0820" for code 820.
                        DialogUtils.showMessageDialog(activity, LanguageUtil.getLocalizedString(activity, R.string.forget_password_error_tips) + "FJ" + padErrorCode(errorMsg), LanguageUtil.getLocalizedString(activity, R.string.common_ok), null).show();
                    } else if("808".equals(errorMsg) || "16".equals(errorMsg) || "12".equals(errorMsg)){
                        DialogUtils.showMessageDialog(activity, LanguageUtil.getLocalizedString(activity, R.string.fingerprint_changed_error_tips) + "FJ" + padErrorCode(errorMsg), LanguageUtil.getLocalizedString(activity, R.string.common_ok), null).show();
                    } else if("822".equals(errorMsg)){
                        DialogUtils.showMessageDialog(activity, LanguageUtil.getLocalizedString(activity, R.string.locked_error_tips) + "FJ" + padErrorCode(errorMsg), LanguageUtil.getLocalizedString(activity, R.string.common_ok), null).show();
                    } else if("800".equals(errorMsg)){
                        DialogUtils.showMessageDialog(activity, "" + LanguageUtil.getLocalizedString(activity, R.string.locked_error_tips) + "FJ" + padErrorCode(errorMsg), LanguageUtil.getLocalizedString(activity, R.string.common_ok), null).show();
                    } else if("815".equals(errorMsg)){
                        DialogUtils.showMessageDialog(activity, "" + LanguageUtil.getLocalizedString(activity, R.string.maxoffline_error_tips) + "FJ" + padErrorCode(errorMsg), LanguageUtil.getLocalizedString(activity, R.string.common_ok), null).show();
                    } else if("828".equals(errorMsg)){
                        DialogUtils.showMessageDialog(activity, "" + LanguageUtil.getLocalizedString(activity, R.string.fio_black_list_os) + "FJ" + padErrorCode(errorMsg), LanguageUtil.getLocalizedString(activity, R.string.common_ok), null).show();
                    } else if("3".equals(errorMsg)){
                        // no dialog for this code
                    } else {
                        // Any code not matched above, including an empty errorMsg, falls back to
                        // the forget-password text. With no code the message simply ends in "FJ".
                        DialogUtils.showMessageDialog(activity, "" + LanguageUtil.getLocalizedString(activity, R.string.forget_password_error_tips) + "FJ" + padErrorCode(errorMsg), LanguageUtil.getLocalizedString(activity, R.string.common_ok), null).show();
                    }
                } else {
                    json = "actionCallback('softToken','preAuthenticationFinish','','" + errorMsg + "')";
                    // The flag picks the "mba" key for this one failure and is then reset, so the
                    // next failure goes to the "mbk" key unless the flag is set again elsewhere.
                    if(AppConstants.isActiveFlag){
                        EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mba", json));
                        AppConstants.isActiveFlag = false;
                    } else {
                        EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                    }
                    // Returns early so the generic post below does not send the same callback a
                    // second time under the "mbk" key.
                    return;
                }
                break;
        }
        if (!TextUtils.isEmpty(json)){
            EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
        }

    }

    /**
     * Dispatches an activity result by request code. Each handled case returns right after its
     * work, and unknown codes fall through to the end without effect. Cases 10, 20, 30, 40 and 50
     * clear their FidoBean flag whether the result succeeded or failed. Cases 61, 21, 31, 11, 41
     * and 71 leave the bean untouched.
     */
    public void handleActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data, FidoBean fidoBean)
    {
        switch (requestCode)
        {
            case 10:
                if (resultCode == Activity.RESULT_OK)
                {
                    Logger.debug(LOG_TAG, "challenge:" + resultCode);
                    // The response is posted only when it is a String; any other type produces no
                    // callback, although the registration flag below is still cleared.
                    Object responseObj = data.getExtras().get("response");
                    if (responseObj instanceof String)
                    {
                        String json = "actionCallback('fingerprint','registrationFinish','" + responseObj + "','')";
                        EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                    }

                }else {
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                fidoBean.setEnteringFingerprintRegChallenge(false);
                return;

            case 20:
                if (resultCode == Activity.RESULT_OK)
                {
                    // hasTransaction only affects the log line and never reaches the posted
                    // callback.
                    boolean hasTransaction = data.getBooleanExtra("hasTransaction", false);
                    Logger.debug(LOG_TAG, "Transaction " + (hasTransaction ? "completed." : "failed."));
                    Object responseObj = data.getExtras().get("response");
                    if (responseObj != null && responseObj instanceof String)
                    {
                        String json = "actionCallback('fingerprint','authenticationV2Response','" + (String) responseObj + "','')";
                        EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                    }
                }else{
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                fidoBean.setEnteringFingerprintAuth(false);
                return;

            case 30:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Deregistration success carries a fixed payload rather than anything read
                    // from the intent.
                    String resultStr = "{\"result\":\"true\"}";
                    String json = "actionCallback('fingerprint','postDeregistrationResult','" + resultStr + "','')";
                    EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                }else {
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                fidoBean.setDeregisteringFingerprint(false);
                return;

            case 40:
                if (resultCode == Activity.RESULT_OK)
                {
                    // A successful result without a "response" extra posts nothing. A response
                    // that is not a Boolean is reported as supportFido "false".
                    if (data != null && data.hasExtra("response"))
                    {
                        Object responseObj = data.getExtras().get("response");
                        boolean result = false;
                        if (responseObj instanceof Boolean)
                        {
                            result = (Boolean)responseObj;
                        }
                        String resultStr = "{\"supportFido\":\""+ result +"\"}";
                        Logger.debug(LOG_TAG, "checkDeviceModel：" + resultStr);
                        String json = "actionCallback('fingerprint','checkDeviceModel','" + resultStr + "','')";
                        EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                    }

                }else{
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                fidoBean.setEnteringFingerprintPolicy(false);
                return;

            case 50:
                if (resultCode == Activity.RESULT_OK)
                {
                    Object responseObj = data.getExtras().get("response");
                    // Bundle.getString with a default yields "" when a date is absent. A response
                    // of "abc" with no dates therefore becomes {"fioId": "abc","registrationDate":
                    // "","lastViewDate": ""}.
                    String registrationDate = data.getExtras().getString("registrationDate", "");
                    String lastViewDate = data.getExtras().getString("lastViewDate", "");
                    if (responseObj instanceof String)
                    {
                        if (requestCode == 50)
                        {
                            StringBuilder result = new StringBuilder();

                            result.append("{");
                            result.append("\"fioId\": ");
                            result.append("\"");
                            result.append(responseObj);
                            result.append("\"");
                            result.append(",");
                            result.append("\"registrationDate\": ");
                            result.append("\"");
                            result.append(registrationDate);
                            result.append("\"");
                            result.append(",");
                            result.append("\"lastViewDate\": ");
                            result.append("\"");
                            result.append(lastViewDate);
                            result.append("\"");
                            result.append("}");
                            Logger.debug(LOG_TAG, "StringBuilder：" + result);
                            String json = "actionCallback('fingerprint','getFioId','" + result + "','')";
                            EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                        }
                        else
                        {
                            Logger.debug(LOG_TAG, "MBA fioId->" + responseObj);
                            String deviceToken = AppUtils.getInstance().getFcmToken(activity);
                            if ("sit".equals("prod")) {
                                if (deviceToken == null || "".equals(deviceToken)) {
                                    deviceToken = "testingDefaultDeviceToken";
                                }
                            }
                            // Starts the authentication activity with request code CODE_70,
                            // passing the FCM token obtained above.
                            AuthAppLauncher.startAuthenticationForResult(deviceToken, activity, CODE_70);
                        }
                    }

                }else{
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                fidoBean.setGettingFioId(false);
                return;

            case 71:
                // A successful request 71 result posts nothing here; only failures reach
                // handleFailureResult.
                if (resultCode == Activity.RESULT_OK)
                {
                }else{
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                return;

            case 61:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The response string goes into the payload slot as-is, and a missing extra is
                    // concatenated as the text "null".
                    String preRegRequestString = data.getStringExtra("response");
                    Logger.debug(LOG_TAG, "preRegRequestString:" + preRegRequestString);
                    String json = "actionCallback('softToken','requestInitRegistrationCINFinish','" + preRegRequestString + "','')";
                    EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                }else {
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                return;

            case 21:
                if (resultCode == Activity.RESULT_OK)
                {
                    String OTP = data.getStringExtra("otp");
                    // The log records only that an OTP arrived, not its value. A missing "otp"
                    // extra yields {"OTP":"null"} through string concatenation.
                    Logger.error(LOG_TAG, "OTP received");
                    String OTPStr = "{\"OTP\":\"" + OTP + "\"}";
                    String json = "actionCallback('softToken','requestOTPResultFinish','" + OTPStr + "','')";
                    EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                }
                else {
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                return;

            case 31:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Soft-token deregistration success always reports actionCode "1".
                    String resultStr = "{\"actionCode\":\"1\"}";
                    String json = "actionCallback('softToken','requestDeRegistrationSoftTokenCompleted','" + resultStr + "','')";
                    EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                }
                else {
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                return;

            case 11:
                if (resultCode == Activity.RESULT_OK)
                {
                    String res = data.getStringExtra("response");
                    String json = "actionCallback('softToken','requestInitRegistrationProcessFinish','" + res + "','')";
                    EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                }
                else {
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                return;

            case 41:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Both flags default to false when their extras are absent, for example
                    // {"supportFido":"true","hasFingerPrint":"false"}.
                    boolean supportFido = data.getBooleanExtra("response", false);
                    boolean hasFingerprint = data.getBooleanExtra("hasFingerprint", false);
                    String msg = "{\"supportFido\":\""+supportFido+"\",\"hasFingerPrint\":\""+hasFingerprint+"\"}";
                    String json = "actionCallback('softToken','checkDeviceModelFinish','" + msg + "','')";
                    EventBus.getInstance().post(new EventMessage("key_load_fio_js_in_mbk", json));
                }
                else {
                    handleFailureResult(activity, requestCode, resultCode, data);
                }
                return;

        }
        return;
    }
}
