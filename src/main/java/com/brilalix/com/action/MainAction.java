/*
 * Turns JSON requests from a web page into native actions and sends each result back by calling a
 * named JavaScript function. Replies go out either through JsBridge with a result map or string,
 * or through the fragment's setPendingJs and runPendingJs pair, which emits actionCallback(module,
 * event, data, errorCode). Most handlers parse the parameter with fastjson or Gson and hand the
 * work to the hosting MbkFragment, its activity, or the soft-token and fingerprint launchers. Most
 * replies carry a state of "00" or "99" plus the caller's token. The cin field links the
 * registration steps: it is set by requestRegistrationCin or registrationRequest, and read later
 * by requestRegistrationProcess or returnChallenge, so those later calls depend on the earlier
 * step having run. The fingerprint flows use flags in the activity's FIDO bean so a repeated page
 * call does not launch a second screen.
 */
package com.brilalix.com.action;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.brilalix.com.R;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.bean.BranchSearchBean;
import com.brilalix.com.bean.BranchSearchResult;
import com.brilalix.com.bean.CalendarEventBean;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.bean.FPSQRCodeBean;
import com.brilalix.com.bean.FavPromoBean;
import com.brilalix.com.bean.FingerMethodBean;
import com.brilalix.com.bean.ResponseBean;
import com.brilalix.com.bean.SotpAuthRegRequest;
import com.brilalix.com.bean.SotpCinRegRequest;
import com.brilalix.com.webbridge.MbkBridge;
import com.brilalix.com.webbridge.OpenPdfPresenter;
import com.brilalix.com.webbridge.DeviceBridge;
import com.brilalix.com.webbridge.SystemBridge;
import com.brilalix.com.db.model.FavoritePromotionData;
import com.brilalix.com.db.branch.FavoritePromotionDao;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.PreferenceUtil;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.hybrid.JsBridge;
import com.brilalix.com.utils.zxing.encode.QRCodeEncoder;
import com.brilalix.com.widget.biometric.BiometricChecker;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;
import com.nortato.NortaTo;
import com.nortato.callback.BlackListCheckCallback;
import com.nortato.callback.RootCheckCallback;
import com.nortato.http.response.BlackListdataResp;
import com.belnoro.chat.ChatSDKManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.exception.FidoAppException;
import com.telletro.boc.authapp.model.FioRegRequest;
import com.telletro.boc.sotp.util.SotpNavigator;
import com.telletro.boc.sotp.model.SotpRegSetFingerprintFlag;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class MainAction extends BaseAction {
    private static final String TAG = "MainAction";
    /**
     * Set by isAbkLoginPage(String) and cleared by the next startOnlineChat that sees it. When it
     * is set, that call removes any existing ONLINECHAT fragments before it shows the new one.
     */
    private boolean isAbkLoginPage = false;
    /**
     * Holds the cin taken from the last registration request, so later registration steps can
     * reuse it. Both registration entry points reset it to null when URL decoding fails. When a
     * request body is null, the earlier value is kept.
     */
    private String cin = null;
    /**
     * Status-bar color from the most recent setStatusBarColor call. A later call whose JSON fails
     * to parse reapplies this value.
     */
    private String color;
    /**
     * Mirrors the boolean last passed to the activity's setStatusBarColor: false for the "light"
     * style and true otherwise.
     */
    private boolean isDarkText;

    public MainAction(Activity act) {
        super(act);
    }

    public MainAction(Fragment fragment) {
        super(fragment);
    }

    /**
     * Passes the page's raw parameter to the fragment as its upload style. It does the same thing
     * as uploadFiles.
     */
    public void browseUploadCheque(String param) {
        getFragment().setUploadStyle(param);
    }

    /**
     * Chooses the web route from the application's e-cheque action mode and sends it with the
     * page's parameter to actionCallback.
     */
    public void browseUploadChequeBack(String param) {
        String request = param;
        // Modes 0 and 1 both map to the receive route, and mode 2 maps to bill payment. For
        // example, mode 2 with param abc gives 'echeque/billpayment/openwith','abc'. Any other
        // mode sends param unchanged.
        switch (getFragment().getMainActivity().getBaseApplication().getEChequeAction()) {
            case 0:
                request = "'echeque/receive/openwith','" + param + "'";
                break;
            case 1:
                request = "'echeque/receive/openwith','" + param + "'";
                break;
            case 2:
                request = "'echeque/billpayment/openwith','" + param + "'";
                break;
        }
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "actionCallback", request, callBack);
        // The open mode is reset to 0 only after the callback has been issued.
        getFragment().getMainActivity().getBaseApplication().setOpenMode(0);
    }

    /**
     * Passes the parameter to the fragment's upload style setter, exactly as browseUploadCheque
     * does.
     */
    public void uploadFiles(String data) {
        getFragment().setUploadStyle(data);
    }

    /**
     * The activity does the deletion and gets this fragment so the result can be sent back to its
     * page.
     */
    public void deleteFile(String data) {
        getFragment().getMainActivity().handleDeleteFile(getFragment(), data);
    }

    public void selectFile(String data) {
        getFragment().selectImage(data);
    }

    /**
     * The activity performs the upload and uses the fragment as the target for the reply.
     */
    public void getBigImage(String param) {
        getFragment().getMainActivity().uploadBigImage(getFragment(), param);
    }

    /**
     * Reports how many saved favourite promotions are still valid. Every path replies through
     * returnPromoAmounts with the token read here.
     */
    public void getPromoAmounts(String param) {
        final String token = JSON.parseObject(param).getString("token");
        FavoritePromotionDao dao = new FavoritePromotionDao(getFragment().getContext());
        List<FavoritePromotionData> data = dao.findAll();
        // The DAO is closed before the network call because the list has already been read into
        // memory.
        dao.close();
        // If nothing is stored, the method answers "00" with a count of "0" and makes no server
        // request.
        if (data == null || data.isEmpty()) {
            returnPromoAmounts(token, "00", "0");
            return;
        }
        ServerApi.getInstance().getFavPromoQuantity(getFragment().getContext(), data, new CertCheckCallback() {
            @Override
            public void onError(Request request, Exception e) {
                returnPromoAmounts(token, "99", "");
            }

            @Override
            public void onResponse(String response) {
                FavPromoBean bean = null;
                try {
                    // A parse failure leaves bean null, which falls through to the "99" reply
                    // below.
                    bean = JSON.parseObject(response, FavPromoBean.class);
                } catch (Exception exception) {}
                if (bean != null) {
                    String count = bean.getEffectiveQuantity();
                    // The page gets the count first. The expired entries the server names are then
                    // removed from local storage.
                    returnPromoAmounts(token, "00", count);
                    List<FavoritePromotionData> list = bean.getExpireData();
                    deleteExpireData(list);
                } else {
                    returnPromoAmounts(token, "99", "");
                }
            }

            @Override
            public void onNonConnectNet(Exception e) {
                returnPromoAmounts(token, "99", "");
            }

            @Override
            public void onCertNonExist() {
                returnPromoAmounts(token, "99", "");
            }

            @Override
            public void onCertMatchFail(Exception e) {
                returnPromoAmounts(token, "99", "");
            }
        });
    }

    /**
     * Removes each listed promotion by its type and promotion id. A DAO is opened only when there
     * is something to delete.
     */
    public void deleteExpireData(List<FavoritePromotionData> list) {
        if(list != null && !list.isEmpty()) {
            FavoritePromotionDao dao = new FavoritePromotionDao(getFragment().getContext());
            for (FavoritePromotionData data : list) {
                dao.deletePromotion(data.getType(), data.getPromotionID());
            }
            dao.close();
        }
    }

    public void captureIDImage(String param) {
        // The raw JSON parameter goes straight to MbkBridge, which starts the ID capture on the
        // main activity.
        MbkBridge.startTransactionFromJson(getFragment().getMainActivity(), param);
    }

    // Starts the liveness check.
    public void startLivess(String param) {
        MbkBridge.startIdvTransactionFromJson(getFragment().getMainActivity(), param);
    }

    /**
     * Tells the activity to switch language to the value of the page's language key.
     */
    public void changeLang(String param) {
        // This first parse reads token and discards it. Invalid JSON therefore throws here, before
        // the guarded parse below.
        JSON.parseObject(param).getString("token");
        String lang = "EN";
        try {
            // A missing language key yields null, and null is passed on as is. The "EN" default
            // remains only when this parse throws.
            lang = JSON.parseObject(param).getString("language");
        } catch (Exception e) {
            Logger.error(MainAction.class.getSimpleName(), Log.getStackTraceString(e));
        }
        getFragment().getMainActivity().updateLanguage(lang);
    }

    public void scanQRCode(String param) {
        // The fragment performs the QR scan and uses the raw parameter.
        getFragment().handleQrScan(param);
    }

    /**
     * Dispatches soft-token requests shaped like {functionName, actionData} to the matching
     * private handler. Unknown function names are ignored without a reply. Three of the cases log
     * a page visit through reportPage before they run.
     */
    public void softToken(String data) {
        Logger.error(TAG,"data:" + data);
        Gson gson = new Gson();
        FingerMethodBean methodBean = null;
        try {
            methodBean = gson.fromJson(data, FingerMethodBean.class);
        } catch (JsonSyntaxException e) {
            Logger.debug(TAG,"softTokenMethodBean parse exception");
        }
        // A parse failure or null input leaves methodBean null and only logs. A bean whose
        // functionName is null falls through without any log.
        if (methodBean != null) {
            if (methodBean.getFunctionName() != null) {
                Logger.error(TAG,"getFunctionName:" + methodBean.getFunctionName() + ",getActionData:" + methodBean.getActionData());
                switch (methodBean.getFunctionName()) {
                    case "checkSoftTokenInfo":
                        AppUtils.getInstance().reportPage("MBK","SOFTTOKEN","checkSoftTokenInfo");
                        checkSoftTokenInfo(methodBean.getActionData());
                        break;
                    case "requestInitRegistrationCIN":
                        requestRegistrationCin(methodBean.getActionData());
                        break;
                    case "requestInitRegistrationProcess":
                        AppUtils.getInstance().reportPage("MBK","SOFTTOKEN","requestInitRegistrationProcess");
                        requestRegistrationProcess(methodBean.getActionData());
                        break;
                    case "requestFinishRegistration":
                        requestFinishRegistration(methodBean.getActionData());
                        break;
                    case "requestOTPResult":
                        AppUtils.getInstance().reportPage("MBK","SOFTTOKEN","requestOTPResult");
                        softTokenAuth(methodBean.getActionData());
                        break;
                    case "requestDeRegistrationSoftToken":
                        softTokenDeregistration();
                        break;
                    case "requestSetFingerprintFlag":
                        requestSetFingerprintFlag(methodBean.getActionData());
                        break;
                    case "checkIsRegistered":
                        checkIsRegistered();
                        break;
                    // Under this module, checkDeviceModel runs the soft-token policy check. The
                    // fingerprint module's checkDeviceModel goes to AuthAppLauncher instead.
                    case "checkDeviceModel":
                        checkPolicy();
                        break;
                    case "checkIsSupportFaceID":
                        checkIsSupportFaceId();
                        break;
                    case "checkIsSupportFingerprint":
                        checkIsSupportFingerprint();
                        break;
                    case "checkSoftTokenInfoOffline":
                        checkSoftTokenInfoOffline(methodBean.getActionData());
                        break;
                    // The page's updateViewDate name is served by requestSetPromptDate.
                    case "updateViewDate":
                        requestSetPromptDate(methodBean.getActionData());
                        break;
                }
            }
        } else {
            Logger.debug(TAG,"functionName is null");
        }
    }

    /**
     * Opens the soft-token device policy check on the main activity. No result is sent back from
     * here.
     */
    private void checkPolicy() {
        SotpNavigator.startCheckPolicy(getFragment().getMainActivity());
    }

    /**
     * Replies checkIsSupportFingerprintFinish with result "true" or "false", both as strings
     * inside the JSON.
     */
    private void checkIsSupportFingerprint() {
        String json;
        if (SotpNavigator.isFingerprintAuthAvailable(getFragment().getMainActivity())) {
            json = "{\"result\":\"true\"}";
        } else {
            json = "{\"result\":\"false\"}";
        }
        getFragment().setPendingJs("actionCallback('softToken','checkIsSupportFingerprintFinish','" + json + "','')");
        getFragment().runPendingJs();
    }

    /**
     * Replies isSupport "false" without querying the device, so the page never offers face
     * authentication.
     */
    private void checkIsSupportFaceId() {
        String json = "{\"isSupport\":\"false\"}";
        getFragment().setPendingJs("actionCallback('softToken','checkIsSupportFaceIDFinish','" + json + "','')");
        getFragment().runPendingJs();
    }

    /**
     * Reports whether complete soft-token credentials exist. If any exception is thrown, the page
     * gets no reply.
     */
    private void checkIsRegistered() {
        try {
            String json;
            if (SotpNavigator.hasCompleteCredentials(getFragment().getMainActivity())) {
                json = "{\"result\":\"true\"}";
            } else {
                json = "{\"result\":\"false\"}";
            }
            getFragment().setPendingJs("actionCallback('softToken','checkIsRegisteredFinish','" + json + "','')");
            getFragment().runPendingJs();
        } catch (Exception e) {
        }
    }

    /**
     * Starts deregistration only when the FIDO SDK holder has a context and an initialised SDK.
     * Otherwise nothing happens and no callback is sent.
     */
    private void softTokenDeregistration() {
        if (FidoSdkHolder.getContext() != null) {
            if (FidoSdkHolder.getFidoSdk() != null && FidoSdkHolder.getFidoSdk().isInitialised()) {
                SotpNavigator.startDeregistration(getFragment().getMainActivity());
            }
        }
    }

    /**
     * Starts soft-token authentication from URL-encoded JSON. After the input is decoded and
     * parsed, the request fields are passed to SotpNavigator.startAuth along with the device token
     * and the biometric enrolment state.
     */
    public void softTokenAuth(String data) {
        Gson gson = new Gson();
        Type type = new TypeToken<SotpAuthRegRequest>(){}.getType();
        SotpAuthRegRequest request = null;
        try {
            request = gson.fromJson(URLDecoder.decode(data, "UTF-8"), type);
            String deviceToken = AppUtils.getInstance().getFcmToken(getFragment().getContext());
            // When the FCM token is null, a fixed literal token is used. An empty token is passed
            // through unchanged.
            if (deviceToken == null) {
                deviceToken = "testingDefaultDeviceToken";
            }
            String txnData = null;
            String usageCode = null;
            String authFlag = null;
            boolean isDisplay = false;
            boolean isFinger = false;
            boolean isSmsOrDigitFlag = false;
            String wordingIndicator = null;
            String specWordIndicator = null;
            String data1 = null;
            // If the body parsed to null, every field keeps its null or false default and
            // authentication still starts.
            if (request != null) {
                txnData = request.getTxnData();
                usageCode = request.getUsageCode();
                authFlag = request.getAuthType();
                isDisplay = request.isDisplayIndicator();
                isSmsOrDigitFlag = request.isUseSMSOTPAuth();
                wordingIndicator = request.getWordingIndicator();
                data1 = request.getData1();
                // A null specWordIndicator becomes an empty string.
                specWordIndicator = request.getSpecWordIndicator() == null ? "" : request.getSpecWordIndicator();
            }
            // The fingerprint flag comes from whether biometrics are enrolled on the device, not
            // from the request.
            isFinger = BiometricChecker.isEnrolled(getFragment().getContext());
            SotpNavigator.startAuth(deviceToken, txnData, authFlag, usageCode,isDisplay, isFinger, isSmsOrDigitFlag, wordingIndicator, specWordIndicator, data1, getFragment().getMainActivity());
        } catch (Exception e) {
        }
    }

    /**
     * Passes the decoded server registration response to the soft-token SDK and reports the
     * outcome as requestReturnActionResult.
     */
    private void requestFinishRegistration(String data) {
        try {
            String decodeData = URLDecoder.decode(data, "UTF-8");
            SotpNavigator.processRegistrationResponse(decodeData);
            // On success, the data argument carries actionCode "1" and the error argument is
            // empty.
            getFragment().setPendingJs("actionCallback('softToken','requestReturnActionResult','{\"actionCode\":\"1\"}','')");
            getFragment().runPendingJs();
        } catch (FidoAppException e) {
            // On an SDK error, the data argument is empty and the SDK error code goes in the
            // fourth argument.
            String errorCode = String.valueOf(e.getError().getCode());
            getFragment().setPendingJs("actionCallback('softToken','requestReturnActionResult','','" + errorCode + "')");
            getFragment().runPendingJs();
        } catch (UnsupportedEncodingException e) {
            // A decoding failure is only logged, and the page gets no callback.
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Updates whether offline fingerprint use is allowed: "Y" enables it and "N" disables it. Any
     * other value or a missing flag leaves the setting as it was.
     */
    private void requestSetFingerprintFlag(String data) {
        Gson gson = new Gson();
        Type type = new TypeToken<SotpRegSetFingerprintFlag>(){}.getType();
        SotpRegSetFingerprintFlag body = null;
        try {
            body = gson.fromJson(URLDecoder.decode(data, "UTF-8"), type);
            String flag = null;
            if (body != null) {
                flag = body.getFlag();
            }
            Logger.error(TAG,"requestSetFingerprintFlag: flag：" + flag);
            if ("Y".equals(flag))
                AppPreferences.setOfflineFpAllowed(true);
            else if ("N".equals(flag))
                AppPreferences.setOfflineFpAllowed(false);
            // The reply reports success "1" whatever the flag value was. Only a decoding failure
            // suppresses it.
            getFragment().setPendingJs("actionCallback('softToken','setFingerprintFlagFinish','{\"success\":\"1\"}','')");
            getFragment().runPendingJs();
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * First registration step. It stores cin for requestRegistrationProcess and starts
     * pre-registration under the channel "MBK".
     */
    private void requestRegistrationCin(String data) {
        Gson gson = new Gson();
        Type type = new TypeToken<SotpCinRegRequest>(){}.getType();
        SotpCinRegRequest body = null;
        String fioId = null;
        String authType = null;
        try {
            // The action data arrives URL-encoded, so it is decoded before Gson parses it.
            body = gson.fromJson(URLDecoder.decode(data, "UTF-8"), type);
            if (body != null) {
                cin = body.getCin();
                fioId = body.getFioId();
                authType = body.getAuthType();
            }
            Logger.error(TAG,"requestRegistrationCin: authType：" + authType + "  cin:" + cin + "  fioId:" + fioId);
            SotpNavigator.startPreRegistration(cin, "MBK", fioId, authType, getFragment().getMainActivity());
        } catch (UnsupportedEncodingException e) {
            cin = null;
        }
    }

    /**
     * Second registration step. It reuses the cin saved by requestRegistrationCin, so calling it
     * first passes null or a stale value.
     */
    private void requestRegistrationProcess(String data) {
        try {
            String regData = URLDecoder.decode(data, "UTF-8");
            String deviceToken = AppUtils.getInstance().getFcmToken(getFragment().getContext());
            if (deviceToken == null) {
                deviceToken = "testingDefaultDeviceToken";
            }
            // The package name is passed as a fixed literal, together with the decoded
            // registration data from the page.
            SotpNavigator.startRegistration(cin, "MBK", deviceToken, "com.brilalix.com", regData, getFragment().getMainActivity());
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Reports whether the soft token is activated and, when it is, starts pre-authentication. The
     * outcome depends on isLogin, on whether credentials are complete, and, for logged-in pages,
     * on whether the stored key matches the requested fioId.
     */
    private void checkSoftTokenInfo(String actionData) {
        Gson gson = new Gson();
        String brilalixFidoKey = "";
        if (FidoSdkHolder.getContext() != null) {
            // The stored key is read only when the FIDO holder has a context. Otherwise the key
            // stays empty, so a non-empty fioId cannot match it.
            brilalixFidoKey = AppPreferences.getFioKey();
        }
        Type type = new TypeToken<SotpCinRegRequest>(){}.getType();
        SotpCinRegRequest body = null;
        String authType = null;
        String fioId = null;
        String isLogin = null;
        boolean isDisplay = false;
        boolean isSmsOrDigitFlag = false;
        String wordingIndicator = null;
        String deviceToken = null;
        String specWordIndicator = null;
        String data = null;
        try {
            // Any exception here, such as bad encoding or bad JSON, is caught silently. isLogin
            // stays null, so the finally block takes the not-logged-in branch.
            body = gson.fromJson(URLDecoder.decode(actionData, "UTF-8"), type);
            deviceToken = AppUtils.getInstance().getFcmToken(getFragment().getContext());
            if (deviceToken == null) {
                deviceToken = "testingDefaultDeviceToken";
            }
            if (body != null) {
                authType = body.getAuthType();
                fioId = body.getFioId();
                isLogin = body.getIsLogin();
                isSmsOrDigitFlag = body.isUseSMSOTPAuth();
                wordingIndicator = body.getWordingIndicator();
                specWordIndicator = body.getSpecWordIndicator() == null ? "" : body.getSpecWordIndicator();
                data = body.getData1();

            }
            Logger.error(TAG,"SoftToken Info. authType:" + authType + "   fioId:" + fioId + "   isLogin:" + isLogin);
            Logger.debug(TAG, data);
        } catch (Exception e) {
        } finally {
            // The result is reported to the page even when parsing the request failed.
            if ("Y".equals(isLogin)) {
                if (SotpNavigator.hasCompleteCredentials(getFragment().getMainActivity())) {
                    // Example: with complete credentials, stored key K1 and request fioId K2, the
                    // page gets error -1. A fioId of "" gets -2, and a null fioId also gets -1.
                    if (brilalixFidoKey.equals(fioId)) {
                        // The reply is only queued at this point. It is sent by runPendingJs at
                        // the end of finally, after pre-authentication has been started.
                        getFragment().setPendingJs("actionCallback('softToken','checkSoftTokenInfoCompleted','{\"isActivated\":\"1\"}','')");
                        isDisplay = BiometricChecker.isEnrolled(getFragment().getContext());
                        // The localized security tips are Base64-encoded with NO_WRAP, so the
                        // value has no line breaks.
                        String replacedValue = new String(Base64.encode(getSecurityTips().getBytes(), Base64.NO_WRAP));
                        SotpNavigator.startPreAuthentication(deviceToken, authType
                                , isDisplay, replacedValue, isSmsOrDigitFlag, wordingIndicator, specWordIndicator, data, getFragment().getMainActivity());
                    } else {
                        if ("".equals(fioId)) {
                            getFragment().setPendingJs("actionCallback('softToken','checkSoftTokenInfoCompleted','','-2')");
                        } else
                            getFragment().setPendingJs("actionCallback('softToken','checkSoftTokenInfoCompleted','','-1')");
                    }
                } else {
                    getFragment().setPendingJs("actionCallback('softToken','checkSoftTokenInfoCompleted','{\"isActivated\":\"0\"}','')");
                }
            } else {
                // For pages where isLogin is not "Y", the request's authType is ignored.
                if (SotpNavigator.hasCompleteCredentials(getFragment().getMainActivity())) {
                    getFragment().setPendingJs("actionCallback('softToken','checkSoftTokenInfoCompleted','{\"isActivated\":\"1\"}','')");
                    isDisplay = BiometricChecker.isEnrolled(getFragment().getContext());
                    if (AppPreferences.isOfflineFpAllowed()) {
                        // The value is "B" when offline fingerprint is allowed and "P" otherwise,
                        // the same choice made in checkSoftTokenInfoOffline.
                        authType = "B";
                    } else
                        authType = "P";
                    String replacedValue = new String(Base64.encode(getSecurityTips().getBytes(), Base64.NO_WRAP));
                    SotpNavigator.startPreAuthentication(deviceToken, authType
                            , isDisplay, replacedValue, isSmsOrDigitFlag, wordingIndicator, specWordIndicator, data, getFragment().getMainActivity());
                } else {
                    getFragment().setPendingJs("actionCallback('softToken','checkSoftTokenInfoCompleted','{\"isActivated\":\"0\"}','')");
                }
            }
            getFragment().runPendingJs();
        }
    }

    /**
     * Reads the security notice text from preferences. The key is built from the saved language
     * and the domain.
     */
    private String getSecurityTips() {
        String language = LanguageUtil.getSavedLanguage(getFragment().getContext());
        String keyLan = "";
        // en, zh_TW and zh_CN select _en, _tw and _cn, and any other language falls back to _en.
        // Switching on a null String throws, so the saved language has to be non-null.
        switch (language) {
            case "en":
                // A domainCache of "012" selects the boc_ keys and anything else selects cyb_. For
                // example, zh_TW with domain "012" reads boc_notice_keyname_tw.
                if ("012".equals(AppConstants.domainCache)) {
                    keyLan = "boc_notice_keyname_en";
                } else {
                    keyLan = "cyb_notice_keyname_en";
                }
                break;
            case "zh_TW":
                if ("012".equals(AppConstants.domainCache)) {
                    keyLan = "boc_notice_keyname_tw";
                } else {
                    keyLan = "cyb_notice_keyname_tw";
                }
                break;
            case "zh_CN":
                if ("012".equals(AppConstants.domainCache)) {
                    keyLan = "boc_notice_keyname_cn";
                } else {
                    keyLan = "cyb_notice_keyname_cn";
                }
                break;
            default:
                if ("012".equals(AppConstants.domainCache)) {
                    keyLan = "boc_notice_keyname_en";
                } else {
                    keyLan = "cyb_notice_keyname_en";
                }
                break;
        }
        return SharedPreferencesUtil.getPreference(keyLan, String.class);
    }

    /**
     * Offline soft-token entry point. It runs only after the root check says the device is not
     * rooted.
     */
    private void checkSoftTokenInfoOffline(final String data) {
        NortaTo.getInstance().checkRoot(getFragment().getContext(), new RootCheckCallback() {
            @Override
            public void isRoot() {
                // On a rooted device, only a dialog appears, showing the localized prompt and the
                // root error code. The page gets no callback and pre-authentication does not
                // start.
                DialogUtils.showMessageDialog(getFragment().getContext(), LanguageUtil.getLocalizedString(getFragment().getContext(), R.string.root_prompt) +
                        " (" + NortaTo.getInstance().getRootErrorCode(getFragment().getContext()) + ")", LanguageUtil.getLocalizedString(getFragment().getContext(), R.string.common_affirm), null).show();
            }

            @Override
            public void isNoRoot() {
                String authFlag = null;
                if (AppPreferences.isOfflineFpAllowed()) {
                    authFlag = "B";
                } else
                    authFlag = "P";
                String token = AppUtils.getInstance().getFcmToken(getFragment().getContext());
                if (token == null) {
                    token = "testingDefaultDeviceToken";
                }
                // Offline pre-authentication passes false for display and SMS, a null wording
                // indicator and empty strings for the remaining indicators.
                SotpNavigator.startPreAuthentication(token, authFlag
                        , false, new String(Base64.encode(getSecurityTips().getBytes(), Base64.NO_WRAP)), false, null, "", "", getFragment().getMainActivity());
            }
        });
    }

    /**
     * Saves the last-view date for a fioId. It replies updateViewDateFinish whether or not parsing
     * worked.
     */
    private void requestSetPromptDate(String data) {
        try {
            String body = URLDecoder.decode(data, "UTF-8");
            Logger.debug(TAG,"requestSetPromptDate:" + body);
            String fioId = JSON.parseObject(body).getString("fioId");
            String date = JSON.parseObject(body).getString("lastViewDate");
            // The date has to match this pattern exactly, with milliseconds and an RFC 822 style
            // zone offset. Otherwise parse throws and the date is not stored.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date lastViewDate = sdf.parse(date);
            // This uses the inherited activity field, not the fragment's main activity.
            SotpNavigator.storeTimestamp(activity, fioId, lastViewDate);
        } catch (Exception e) {
            Logger.debug(TAG,"requestSetPromptDate Exception:" + e.getMessage());
        } finally {
            getFragment().setPendingJs("actionCallback('softToken','updateViewDateFinish','','')");
            getFragment().runPendingJs();
        }
    }


    public void shareQRCode(String param) {
        // Share mode 0 shares only the QR image. shareQRCodeAndText uses mode 1.
        getFragment().shareQrCode(param, 0);
    }

    public void shareQRCodeAndText(String param) {
        getFragment().shareQrCode(param, 1);
    }

    /**
     * Resets the app to its main web page.
     */
    public void appReloadHomePage() {

        // The fragment stack is cleared first, then the web view is paused, then the main URL is
        // reloaded, so no stacked page stays above the reloaded home.
        getFragment().getMainActivity().clearFragmentStack();

        getFragment().pauseWeb();

        getFragment().reloadMainUrl();
    }

    /**
     * Updates the fragment's ready state and left-menu visibility from the page's isReady and
     * hasLeftMenu flags.
     */
    public void isReadyCallFunc(String param) {
        String isReady = null;
        String hasLeftMenu = null;
        try {
            isReady = JSON.parseObject(param).getString("isReady");
            hasLeftMenu = JSON.parseObject(param).getString("hasLeftMenu");
        } catch (Exception e) {
            // A parse failure hides the menu. isReady stays null, so onAppReady is not called.
            getFragment().setLeftMenuVisible(false);
        }

        if (isReady != null) {
            if ("Y".equals(isReady)) {
                Logger.debug(TAG, "isReady = true");
                getFragment().setReady(true);
                if ("Y".equals(hasLeftMenu)) {
                    // The menu is shown only when no MBA page, online chat or overlay is on top.
                    // Otherwise the menu stays as it was.
                    if (!getFragment().getMainActivity().isMbaOnTop() && !getFragment().getMainActivity().isOnlineChatOnTop() && !getFragment().getMainActivity().isOverlayOnTop()) {
                        getFragment().setLeftMenuVisible(true);
                    }
                } else if ("N".equals(hasLeftMenu)) {
                    getFragment().setLeftMenuVisible(false);
                }

            } else if ("N".equals(isReady)) {
                Logger.debug(TAG, "isReady = false");
                getFragment().setReady(false);
                getFragment().setLeftMenuVisible(false);
            }
            // Any non-null isReady reaches onAppReady, including values other than "Y" and "N",
            // which change nothing else.
            getFragment().onAppReady();
        } else {
            getFragment().setLeftMenuVisible(false);
        }
    }

    /**
     * Runs the pre-login device checks in order: root check first, then the OS blacklist check
     * only when the device is not rooted. Each outcome ends in one returnCheckResult.
     */
    public void checkBeforeLogin(final String param) {
        // A null or empty param makes Gson return null, so decodeToken throws before any check
        // starts.
        final String token = decodeToken(param);
        NortaTo.getInstance().checkRoot(getFragment().getContext(), new RootCheckCallback() {
            @Override
            public void isRoot() {
                // A rooted device is reported as "99". The message combines the localized root
                // prompt with the root error code, and the type is "rooted".
                returnCheckResult("99", token, LanguageUtil.getLocalizedString(getFragment().getContext(), R.string.root_prompt) +
                        " (" + NortaTo.getInstance().getRootErrorCode(getFragment().getContext()) + ")", "rooted");
            }

            @Override
            public void isNoRoot() {
                CheckOSBlackList(token);
            }
        });
    }

    /**
     * Maps each blacklist-check outcome to a state and type. A missing certificate, no network and
     * a generic error are all reported as "00" with unrooted|notinblacklist, so they do not block
     * login.
     */
    public void CheckOSBlackList(final String token) {
        NortaTo.getInstance().checkOSBlacklist(getFragment().getContext(), new BlackListCheckCallback() {
            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                returnCheckResult("00", token, "blacklist fail", "unrooted|notinblacklist");
            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                returnCheckResult("00", token, "blacklist fail", "unrooted|notinblacklist");
            }

            @Override
            public void onCertMatchFail(Exception e) {
                // A certificate mismatch is the only transport failure that blocks login. It is
                // reported as "99" with the localized certs_failed text.
                super.onCertMatchFail(e);
                returnCheckResult("99", token,
                        LanguageUtil.getLocalizedString(getFragment().getContext(), R.string.certs_failed)
                        , "blacklist certs fail"
                );
            }

            @Override
            public void onResponse(BlackListdataResp entity) {
                String state = "";
                String errorMessage = "";
                String failType = "";
                // Only an isBlacklist value of "1" blocks login with the localized OS prompt. Any
                // other value passes as "00".
                if ("1".equals(entity.getResult().getIsBlacklist())) {
                    state = "99";
                    errorMessage = LanguageUtil.getLocalizedString(getFragment().getContext(), R.string.os_prompt);
                    failType = "unrooted|inblacklist";
                } else {
                    state = "00";
                    errorMessage = "";
                    failType = "unrooted|notinblacklist";
                }
                returnCheckResult(state, token, errorMessage, failType);
            }

            @Override
            public void onError(Request request, Exception e) {
                returnCheckResult("00", token, "blacklist fail", "unrooted|notinblacklist");
            }
        });
    }

    /**
     * Sends the check outcome to the page's returnCheckResult function. The failType argument goes
     * out under the key failedType.
     */
    public void returnCheckResult(String state, String token, String errorMessage, String failType) {
        Map<String, String> result = new HashMap<>();
        result.put("state", state);
        result.put("errorMessage", errorMessage);
        result.put("token", token);
        result.put("failedType", failType);
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnCheckResult", result, callBack);
    }

    /**
     * Reads only the token field of the JSON parameter with Gson. Other fields are ignored.
     */
    private String decodeToken(String param) {
        Token token = new Gson().fromJson(param, Token.class);
        return token.getToken();
    }

    /**
     * Records the page's current function and then, unless one of the early exits applies, opens
     * that function natively.
     */
    public void enterFn(String param) {
        String currentFnId = JSON.parseObject(param).getString("currentFnId");
        String srcApp = JSON.parseObject(param).getString("srcApp");
        String lastFnId = JSON.parseObject(param).getString("backId");
        String isCount = JSON.parseObject(param).getString("isCounted");
        String isShowTeach = JSON.parseObject(param).getString("isShowTeachingPage");

        FunctionInfoBean info = new FunctionInfoBean();
        info.setCurrentFnId(currentFnId);
        info.setBackId(lastFnId);
        info.setSrcApp(srcApp);

        // isCounted and isShowTeachingPage are set only when non-empty, so the bean keeps its own
        // defaults otherwise.
        if (!TextUtils.isEmpty(isCount)) {
            info.setIsCounted(isCount);
        }

        if (!TextUtils.isEmpty(isShowTeach)) {
            info.setIsShowTeachingPage(isShowTeach);
        }
        // The function info reaches the fragment and the left menu before any early return, so
        // those two are updated on every call.
        getFragment().applyFunctionInfo(info);
        getFragment().getMainActivity().getLeftMenu().setFunctionInfo(info);
        // A pending ignore flag absorbs exactly one enterFn call and is cleared by it.
        if (getFragment().getMainActivity().isIgnoreEnterFn()) {
            getFragment().getMainActivity().setIgnoreEnterFn(false);
            return;
        }

        getFragment().getMainActivity().setIgnoreEnterFn(false);

        // While an MBA page, online chat or overlay is on top, the function is recorded but not
        // opened.
        if (getFragment().getMainActivity().isMbaOnTop() || getFragment().getMainActivity().isOnlineChatOnTop() || getFragment().getMainActivity().isOverlayOnTop()) {
            return;
        }

        if ("N".equals(isShowTeach)) {
            return;
        }

        if ("home".equals(currentFnId)) {
            // The home function is updated only while the "home" flag has not been set yet.
            if (AppUtils.getInstance().isFlagNotSet("home")) {
                getFragment().getMainActivity().updateHomeFunction(info);
            }

            // Once home has loaded, a second "home" entry is not handled again unless
            // AppConstants.isHiddenFlag is true.
            if (!AppConstants.isHiddenFlag && getFragment().getMainActivity().isHomeLoaded()) {
                return;
            }
        }

        getFragment().handleFunctionKey(currentFnId);
    }

    /**
     * Dispatches fingerprint (FIDO) requests shaped like {functionName, actionData}. Unknown names
     * are ignored, and a parse failure only logs.
     */
    public void fingerprint(String data) {
        Gson gson = new Gson();

        FingerMethodBean methodBean = null;

        Logger.debug(TAG,"fingerprint");
        try {
            methodBean = gson.fromJson(data, FingerMethodBean.class);
        } catch (JsonSyntaxException e) {
            Logger.debug(TAG,"fingerMethodBean parse exception");
        }

        if (methodBean != null) {
            if (methodBean.getFunctionName() != null) {
                switch (methodBean.getFunctionName()) {
                    case "checkDeviceModel":
                        checkDeviceModel();
                        break;
                    case "registrationRequest":
                        registrationRequest(methodBean.getActionData());
                        break;
                    case "returnChallenge":
                        returnChallenge(methodBean.getActionData());
                        break;
                    case "postRegistration":
                        postRegistration(methodBean.getActionData());
                        break;
                    case "getFioId":
                        getFioId();
                        break;
                    case "goToAuthenticationPage":
                        goToAuthenticationPage();
                        break;
                    case "goToAuthenticationV2":
                        Logger.debug(TAG,"goToAuthenticationV2:#1");
                        goToAuthenticationV2(methodBean.getActionData());
                        break;
                    case "postDeregistration":
                        postDeregistration();
                        break;
                    case "isFingerPrintChanged":
                        isFingerPrintChanged();
                        break;
                    case "postAuthenticationV2":
                        postAuthenticationV2(methodBean.getActionData());
                        break;
                }
            }
        } else {
            Logger.debug(TAG,"functionName is null");
        }
    }

    /**
     * Launches the fingerprint policy check once. The FIDO bean flag is set before launching and
     * this method never clears it, so later calls only log until the flag is false again.
     */
    public void checkDeviceModel() {
        Logger.debug(TAG,"handle: checkDeviceModel：" + getFragment().getMainActivity().getFidoBean().isEnteringFingerprintPolicy());
        if (!getFragment().getMainActivity().getFidoBean().isEnteringFingerprintPolicy()) {
            Logger.debug(TAG,"handle: checkDeviceModel：inner");
            getFragment().getMainActivity().getFidoBean().setEnteringFingerprintPolicy(true);

            AuthAppLauncher.startCheckPolicy(getFragment().getMainActivity());
        }
    }

    /**
     * Stores cin and, if present, sends the encoded registration request to the page as
     * initRegistrationCompleted.
     */
    public void registrationRequest(String data) {
        Logger.debug(TAG,"registrationRequest:" + data);
        Gson gson = new Gson();
        Type type = new TypeToken<FioRegRequest>(){}.getType();
        FioRegRequest request = null;
        try {
            request = gson.fromJson(URLDecoder.decode(data, "UTF-8"), type);
            if (request != null) {
                // A null body keeps the previous cin, so an earlier registration's value can be
                // reused.
                cin = request.getCin();
            }
            if (cin != null) {
                if (!getFragment().getMainActivity().getFidoBean().isEnteringFingerprintReg()) {
                    getFragment().getMainActivity().getFidoBean().setEnteringFingerprintReg(true);
                    String encodedData = AuthAppLauncher.encodeFioRequest(cin, "MBK");
                    Logger.debug(TAG,encodedData);
                    getFragment().setPendingJs("actionCallback('fingerprint','initRegistrationCompleted','" + encodedData + "','')");
                    getFragment().runPendingJs();
                }
            }
        } catch (UnsupportedEncodingException e) {
            cin = null;
        } finally {
            // The entering flag is cleared again in finally, so it is held only while this call
            // runs.
            getFragment().getMainActivity().getFidoBean().setEnteringFingerprintReg(false);
        }
    }

    /**
     * Starts fingerprint registration with the server challenge. It needs cin from
     * registrationRequest and does nothing when cin is null.
     */
    public void returnChallenge(String data) {
        Logger.debug(TAG,"handle: fingerprint reg challenge check: " + data);
        String deviceToken = AppUtils.getInstance().getFcmToken(getFragment().getContext());
        if (deviceToken == null) {
            deviceToken = "testingDefaultDeviceToken";
        }
        try {
            String regData = URLDecoder.decode(data, "UTF-8");
            if (cin != null) {
                // The challenge flag is set here and not cleared, so a repeated challenge is
                // ignored while the flag stays true.
                if (!getFragment().getMainActivity().getFidoBean().isEnteringFingerprintRegChallenge()) {
                    getFragment().getMainActivity().getFidoBean().setEnteringFingerprintRegChallenge(true);
                    AuthAppLauncher.startRegistration(cin, "MBK", deviceToken, "com.brilalix.com", regData, getFragment().getMainActivity());
                }
            }
        } catch (UnsupportedEncodingException e) {
            cin = null;
        }
    }

    /**
     * Passes the decoded registration response to the FIDO launcher and reports
     * postRegistrationResult.
     */
    public void postRegistration(String data) {
        Logger.debug(TAG,"handle: post reg:" + data);
        String titleData = null;
        try {
            String decodedData = URLDecoder.decode(data, "UTF-8");
            AuthAppLauncher.processRegistrationResponse(decodedData);
            titleData = "actionCallback('fingerprint','postRegistrationResult','{\"result\":\"true\"}','')";
            getFragment().setPendingJs(titleData);
            getFragment().runPendingJs();
            // On success, the result is sent and the method returns, so the shared failure send
            // below runs only for the two catch paths.
            return;
        } catch (FidoAppException e) {
            // An SDK error sends its code as the error argument, while any other exception,
            // decoding included, sends result "false".
            String errorCode = String.valueOf(e.getError().getCode());
            titleData = "actionCallback('fingerprint','postRegistrationResult','','" + errorCode + "')";
        } catch (Exception exception) {
            titleData = "actionCallback('fingerprint','postRegistrationResult','{\"result\":\"false\"}','')";
        }
        getFragment().setPendingJs(titleData);
        getFragment().runPendingJs();
    }

    /**
     * Requests the stored FIDO key. The bean flag stops a second request while the first is still
     * marked as in progress.
     */
    public void getFioId() {
        Logger.debug(TAG,"handle: getting fio id: " + getFragment().getMainActivity().getFidoBean().isGettingFioId());
        if (!getFragment().getMainActivity().getFidoBean().isGettingFioId()) {
            getFragment().getMainActivity().getFidoBean().setGettingFioId(true);
            Logger.debug(TAG,"handle: getting fio id: inner");
            AuthAppLauncher.startGetFioKey(getFragment().getMainActivity());
        }
    }

    /**
     * Starts fingerprint authentication once, guarded by the same entering-auth flag as
     * goToAuthenticationV2.
     */
    public void goToAuthenticationPage() {
        Logger.debug(TAG,"handle: goto auth: " + getFragment().getMainActivity().getFidoBean().isEnteringFingerprintAuth());
        if (!getFragment().getMainActivity().getFidoBean().isEnteringFingerprintAuth()) {
            getFragment().getMainActivity().getFidoBean().setEnteringFingerprintAuth(true);

            String token = AppUtils.getInstance().getFcmToken(getFragment().getContext());
            // Unlike the soft-token handlers, an empty token here also falls back to the fixed
            // literal.
            if (token == null || "".equals(token)) {
                token = "testingDefaultDeviceToken";
            }
            AuthAppLauncher.startAuthentication(token, getFragment().getMainActivity());
        }
    }

    /**
     * Same as goToAuthenticationPage but also passes the decoded transaction data.
     */
    public void goToAuthenticationV2(String data) {
        Logger.debug(TAG,"handle: goto auth v2: " + getFragment().getMainActivity().getFidoBean().isEnteringFingerprintAuth());
        if (!getFragment().getMainActivity().getFidoBean().isEnteringFingerprintAuth()) {
            getFragment().getMainActivity().getFidoBean().setEnteringFingerprintAuth(true);

            String token = AppUtils.getInstance().getFcmToken(getFragment().getContext());
            if (token == null || "".equals(token)) {
                token = "testingDefaultDeviceToken";
            }
            String txnData = "";
            try {
                // If decoding fails, txnData stays empty and authentication still starts.
                txnData = URLDecoder.decode(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            AuthAppLauncher.startAuthenticationV2(token, getFragment().getMainActivity(), txnData);
        }
    }

    /**
     * Starts FIDO deregistration once, guarded by the deregistering flag in the FIDO bean.
     */
    public void postDeregistration() {
        Logger.debug(TAG,"handle: deregister: " + getFragment().getMainActivity().getFidoBean().isDeregisteringFingerprint());
        if (!getFragment().getMainActivity().getFidoBean().isDeregisteringFingerprint()) {
            getFragment().getMainActivity().getFidoBean().setDeregisteringFingerprint(true);

            AuthAppLauncher.startDeregistration(getFragment().getMainActivity());
        }
    }

    public void isFingerPrintChanged() {
        Logger.debug(TAG,"handle: fingerprint changed");
        boolean ret = AuthAppLauncher.isFingerprintChanged(getFragment().getMainActivity());
        // The boolean is embedded as the string "true" or "false" inside the result JSON.
        getFragment().setPendingJs("actionCallback('fingerprint','isFingerPrintChanged','{\"result\":\"" + ret + "\"}','')");
        getFragment().runPendingJs();
    }

    /**
     * Passes the decoded authentication response to the FIDO launcher. Unlike the other
     * fingerprint calls, it has no re-entry guard.
     */
    public void postAuthenticationV2(String data) {
        Logger.debug(TAG,"handle: goto post auth v2: " + getFragment().getMainActivity().getFidoBean().isEnteringFingerprintAuth());
        String txnData = "";
        try {
            // A decoding failure leaves txnData empty, and the empty string is still passed to the
            // launcher.
            txnData = URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        String titleData = null;
        try {
            AuthAppLauncher.processCreateAuthenticationResponse(txnData);
            titleData = "actionCallback('fingerprint','postAuthenticationV2','','')";
            getFragment().setPendingJs(titleData);
            getFragment().runPendingJs();
        } catch (FidoAppException e) {
            String errorCode = String.valueOf(e.getError().getCode());
            titleData = "actionCallback('fingerprint','postAuthenticationV2','','" + errorCode + "')";
            getFragment().setPendingJs(titleData);
            getFragment().runPendingJs();
        }
    }

    /**
     * Tracks a full-screen overlay opened or closed by the page. It locks or unlocks the left
     * drawer to match.
     */
    public void showOverlayFullScreen(String param) {
        String isShowed = null;
        try {
            isShowed = JSON.parseObject(param).getString("isShowed");
        } catch (Exception e) {

        }
        // Values other than "true" and "false", including a parse failure, change nothing.
        if ("true".equals(isShowed)) {
            // The preload flag mirrors AppConstants.isMenuLoaded at the moment the overlay opens.
            if (AppConstants.isMenuLoaded)
                getFragment().setPreloadFinished(true);
            else
                getFragment().setPreloadFinished(false);
            getFragment().setOverlayShowing(true);
            getFragment().getMainActivity().setOverlayShown(true);
            getFragment().getMainActivity().getLeftMenu().lockDrawer();
        } else if ("false".equals(isShowed)) {
            // The drawer is unlocked only if the menu had finished preloading when the overlay
            // opened and the current fragment is an MbkFragment. The flag is read here, before it
            // is reset below.
            if (getFragment().isPreloadFinished() && getFragment().getMainActivity().getCurrentFragment() instanceof MbkFragment)
                getFragment().getMainActivity().getLeftMenu().unlockDrawer();
            getFragment().setPreloadFinished(false);
            getFragment().setOverlayShowing(false);
            getFragment().getMainActivity().setOverlayShown(false);
        }
    }

    /**
     * Forwards the requested orientation to the fragment. A missing, empty or unparsable value is
     * ignored.
     */
    public void changeOrientation(String param) {
        String orientation = null;
        try {
            orientation = JSON.parseObject(param).getString("orientation");
        } catch (Exception e) {

        }
        if (TextUtils.isEmpty(orientation)) {
            return;
        }
        getFragment().setOrientation(orientation);
    }

    /**
     * Opens an overlay dialog showing the page's url with its title. Invalid JSON throws before
     * the dialog is built.
     */
    public void showOverlayByUrl(String param) {
        String title = JSON.parseObject(param).getString("title");
        String url = JSON.parseObject(param).getString("url");
        Bundle extra = new Bundle();
        extra.putString("title", title);
        extra.putString("url", url);
        DialogUtils.showOverlayDialog(getFragment(), extra).show();
    }

    /**
     * Domain "012" shares through downloadBanner and any other domain uses sharePicture.
     * domainCache has to be non-null because equals is called on it.
     */
    public void shareTransRecord(String param) {
        if (AppConstants.domainCache.equals("012")) {
            getFragment().downloadBanner(param);
        } else {
            getFragment().sharePicture(param);
        }
    }

    /**
     * Shares text or a file. When no share type is given, nothing happens.
     */
    public void shareContent(String param) {
        String type = null;
        String content = null;
        String logo = null;
        try {
            type = JSON.parseObject(param).getString("shareType");
            content = JSON.parseObject(param).getString("shareContent");
            logo = JSON.parseObject(param).getString("imgLink");
        } catch (Exception e) {

        }

        if (!TextUtils.isEmpty(type)) {
            // Without an image link, the content is shared at once. With one, the fragment
            // downloads the image first and shares from there.
            if (TextUtils.isEmpty(logo)) {
                AppUtils.getInstance().shareFile(getFragment(), content, type, logo);
            } else {
                getFragment().downloadFile(content, type, logo);
            }
        }
    }

    /**
     * Applies the page's status-bar color and text style, unless an MBA page, online chat or
     * overlay is on top.
     */
    public void setStatusBarColor(String param) {
        if (getFragment().getMainActivity().isMbaOnTop() || getFragment().getMainActivity().isOnlineChatOnTop() || getFragment().getMainActivity().isOverlayOnTop()) {
            return;
        }
        String type = null;
        try {
            // The color is stored before the style is read. If the JSON fails to parse, the
            // previously stored color is applied again below with dark text.
            setColor(JSON.parseObject(param).getString("color"));
            type = JSON.parseObject(param).getString("style");
        } catch (Exception e) {

        }
        if (!TextUtils.isEmpty(getColor())) {
            Logger.debug("StatusBar", "MBK Page StatusBar with Action");
            if (!TextUtils.isEmpty(type)) {
                // Only "light" selects light text. A missing or any other style selects dark text,
                // and the boolean given to the activity matches isDarkText.
                if (("light").equals(type)) {
                    setDarkText(false);
                    getFragment().getMainActivity().setStatusBarColor(getColor(), false);
                } else {
                    getFragment().getMainActivity().setStatusBarColor(getColor(), true);
                    setDarkText(true);
                }
            } else {
                setDarkText(true);
                getFragment().getMainActivity().setStatusBarColor(getColor(), true);
            }
        }
    }

    /**
     * The raw parameter is handed to the IDV_CHECK_ID fragment under the key "param".
     */
    public void startOCR(String param) {
        Bundle bundle = new Bundle();
        bundle.putString("param", param);
        getFragment().getMainActivity().showFragment("IDV_CHECK_ID", bundle);
    }

    public void backToMBK(String param) {
        SystemBridge.backToMbk(getFragment().getContext(), getFragment().getWebView(), param);
    }

    /**
     * The parameter controls whether screenshots are allowed on the main activity.
     */
    public void notifyApp(String param) {
        SystemBridge.setScreenShotEnabled(getFragment().getMainActivity(), param);
    }

    /**
     * Returns the locally saved push status. The state is always "00", and the token is null when
     * the parameter can't be parsed.
     */
    public void getAppPushStatus(String param) {
        String token = null;
        try {
            token = JSON.parseObject(param).getString("token");
        } catch (Exception e) {
        }
        String status = AppUtils.getInstance().getPushNotifStatus(getFragment().getContext());
        Map<String, String> result = new HashMap<>();
        result.put("state", "00");
        result.put("token", token);
        result.put("pushStatus", status);
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnAppPushStatusResult", result, callBack);
    }

    /**
     * Reply used by updateAppPushStatus. It goes to the page function updateAppPushStatusResult.
     */
    public void returnAppPushStatusResult(String state, String token) {
        Map<String, String> map = new HashMap<>();
        map.put("state", state);
        map.put("token", token);
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "updateAppPushStatusResult", map, callBack);
    }

    /**
     * Asks the server to change the push setting and updates the local copy only when the server
     * accepts the change.
     */
    public void updateAppPushStatus(String param) {
        final String token = JSON.parseObject(param).getString("token");
        final String pushStatus = JSON.parseObject(param).getString("pushStatus");
        ServerApi.getInstance().updateStatusAndLang(getFragment().getContext(), true, pushStatus, new CertCheckCallback() {
            @Override
            public void onError(Request request, Exception e) {
                returnAppPushStatusResult("99", token);
            }

            @Override
            public void onResponse(String response) {
                ResponseBean<String> bean = null;
                try {
                    bean = JSON.parseObject(response,
                            new TypeReference<ResponseBean<String>>() {});
                } catch (Exception e) {

                }
                // Success requires the error code "000000". A parse failure or any other code
                // replies "99" and leaves the local status unchanged.
                if (bean != null && "000000".equals(bean.getErrorCode())) {
                    AppUtils.getInstance().setPushNotifStatus(getFragment().getContext(), pushStatus);
                    returnAppPushStatusResult("00", token);
                } else {
                    returnAppPushStatusResult("99", token);
                }
            }

            @Override
            public void onNonConnectNet(Exception e) {
                returnAppPushStatusResult("99", token);
            }

            @Override
            public void onCertNonExist() {
                returnAppPushStatusResult("99", token);
            }

            @Override
            public void onCertMatchFail(Exception e) {
                returnAppPushStatusResult("99", token);
            }
        });
    }

    public void requestNetworkInfo(String param) {
        DeviceBridge.getNetworkInfo(getFragment().getContext(), getFragment().getWebView(), param);
    }

    public void getNotificationStatus(String param) {
        DeviceBridge.getNotificationStatus(getFragment().getContext(), getFragment().getWebView(), param);
    }

    public void returnMbkAccessToken(String param) {
        getFragment().getMainActivity().replyToMbkToken(param);
    }

    public void returnConfirmMbkAccessToken(String param) {
        getFragment().getMainActivity().replyToMbkCallback(param);
    }

    /**
     * Opens the online chat page. An empty url does nothing.
     */
    public void startOnlineChat(String param) {
        String url = JSON.parseObject(param).getString("url");
        String loginStatus = JSON.parseObject(param).getString("status");
        String language = JSON.parseObject(param).getString("language");
        String type = JSON.parseObject(param).getString("from");
        if (!TextUtils.isEmpty(url)) {
            // A missing status is sent as an empty string so the fragment always gets a value.
            if (loginStatus == null) {
                loginStatus = "";
            }
            // After a logout, or when the flag set by isAbkLoginPage is pending, old chat
            // fragments are removed so the new one starts fresh. The flag is consumed here.
            if ("logout".equals(loginStatus) || isAbkLoginPage) {
                if (isAbkLoginPage)
                    isAbkLoginPage = false;
                getFragment().getMainActivity().removeSameTagFragments("ONLINECHAT");
            }

            Bundle bundle = new Bundle();
            bundle.putString("onlinechat.key", url);
            bundle.putString("login_status.key", loginStatus);
            bundle.putString("onlinechat_lang.key", language);
            bundle.putString("onlinechat_from.key", type);
            getFragment().getMainActivity().showFragment("ONLINECHAT", bundle);
        }
    }

    public void returnMbkLgnInfo(String param) {
        getFragment().getMainActivity().replyToMbkLogin(param);
    }

    /**
     * The reply goes to the page function returnUploadFilesResult, not one named after this
     * method.
     */
    public void returnUploadImagesResult(WebView webView, String returnData) {
        JsBridge.getInstance().callWithStringParam(webView, "returnUploadFilesResult", returnData, callBack);
    }

    public void returnCommonResult(WebView webView, String returnData) {
        JsBridge.getInstance().callWithStringParam(webView, "returnCommonResult", returnData, callBack);
    }

    /**
     * Sends a big-image result with a fixed state of "00" and an empty error message.
     */
    public void uploadBigPic(WebView webView, String url, String id, String index, String name, String token) {
        Map<String, String> result = new HashMap<>();
        result.put("state", "00");
        result.put("errorMessage", "");
        result.put("imageData", url);
        result.put("appFileId", id);
        result.put("fileParentIndex", index);
        result.put("imageFileName", name);
        result.put("token", token);
        JsBridge.getInstance().callWithMapParams(webView, "returnGetBigImageResult", result, callBack);
    }

    /**
     * Upload error details go to the page function frpMulticast.
     */
    public void returnFRPErrorResult(WebView webView, String returnData) {
        JsBridge.getInstance().callWithStringParam(webView, "frpMulticast", returnData, callBack);
    }

    /**
     * Opens the native branch finder, optionally in select mode so the chosen branch is returned
     * to this page.
     */
    public void openNearbyBranch(String param) {
        JSONObject object = JSONObject.parseObject(param);
        object.getString("language");
        object.getString("token");
        String code = object.getString("branchCode");
        String isCallBack = object.getString("isCallback");
        String serviceType = object.getString("serviceType");
        object.getString("url");
        String abkPageKey = object.getString("abkPageKey");

        // With isCallback "Y", the application remembers this fragment's tag as the target for the
        // branch result.
        if (!TextUtils.isEmpty(isCallBack) && "Y".equals(isCallBack)) {
            getFragment().getMainActivity().getBaseApplication().setBranchSelectMode(true);
            getFragment().getMainActivity().getBaseApplication().setBranchCallbackTag(getFragment().getTag());
        }

        Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(code)) {
            // branchCode is converted with Integer.valueOf, so a non-numeric code throws
            // NumberFormatException before the page opens.
            bundle.putInt("branch_branch_code.key", Integer.valueOf(code));
        }
        if (!TextUtils.isEmpty(serviceType)) {
            bundle.putString("branch_service_type.key", serviceType);
        }
        if (!TextUtils.isEmpty(abkPageKey)) {
            bundle.putString("abkpage.key", abkPageKey);
        }

        getFragment().getMainActivity().showFragment("BRANCH", bundle);
    }

    /**
     * Opens an external web page in the MBA fragment. The channel's allowlist status is recorded
     * for that page.
     */
    public void openExosystemPage(String param) {
        JSON.parseObject(param).getString("token");
        JSON.parseObject(param).getString("language");
        String channel = JSON.parseObject(param).getString("channel");
        String url = JSON.parseObject(param).getString("url");
        String title = JSON.parseObject(param).getString("title");
        String isShowTitleBar = JSON.parseObject(param).getString("showTitleBar");
        EBanner ebanner = new EBanner();
        ebanner.setAosUrl(url);
        ebanner.setTitle(title);
        ebanner.setShowTitleBar(isShowTitleBar);
        // The banner type is fixed at "0". title, url and showTitleBar come straight from the
        // page.
        ebanner.setType("0");

        AppUtils.getInstance().setOpenExoSystemMethod(true);
        // The channel is saved in AppUtils only when isActionWhitelisted returns true. Otherwise
        // only supported=false is recorded.
        if (AppUtils.getInstance().isActionWhitelisted(getFragment().getContext(), channel)) {
            AppUtils.getInstance().setSupported(true);
            AppUtils.getInstance().setChannel(channel);
        } else {
            AppUtils.getInstance().setSupported(false);
        }

        Bundle bundle = new Bundle();
        bundle.putString("channel", channel);
        bundle.putSerializable("ebanner.key", ebanner);
        // The session is kept before the MBA fragment is shown, so leaving the banking page does
        // not end it.
        getFragment().getMainActivity().setKeepSession(true);
        getFragment().getMainActivity().showFragment("MBA", bundle);
    }

    /**
     * Opens targetALink with an ACTION_VIEW intent. A missing link or a failed start is caught,
     * and the page gets no reply.
     */
    public void callbackApp(String param) {
        try {
            JSON.parseObject(param).getString("targetAID");
            String url = JSON.parseObject(param).getString("targetALink");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getFragment().getMainActivity().startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The state is "00" only for a non-empty list. The whole result is serialized with fastjson.
     */
    public void returnBranchInfo(String token, List<BranchSearchBean> list) {
        BranchSearchResult result = new BranchSearchResult();
        result.setState((list != null && list.size() > 0) ? "00" : "99");
        result.setErrorMessage("");
        result.setToken(token);
        result.setBranchList(list);
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "returnBranchInfo", JSONObject.toJSONString(result), callBack);
    }

    /**
     * Stores page data in the ABK_Web preferences under the given dataType. getLocalCache reads
     * the same store.
     */
    public void cacheToLocal(String param) {
        final String token = JSON.parseObject(param).getString("token");
        final String dataType = JSON.parseObject(param).getString("dataType");
        String cacheData = JSON.parseObject(param).getString("cacheData");
        Map<String, String> result = new HashMap<>();
        // Both dataType and cacheData are required. Otherwise the reply is "99" with an empty
        // dataType and nothing is written.
        if (cacheData != null && dataType != null) {
            result.put("state", "00");
            result.put("errorMessage", "");
            result.put("token", token);
            result.put("dataType", dataType);
            SharedPreferences.Editor editor = PreferenceUtil.getPrefs("ABK_Web", getFragment().getContext()).edit();
            editor.putString(dataType, cacheData);
            // commit writes synchronously, so the data is on disk before the reply is sent.
            editor.commit();
        } else {
            result.put("state", "99");
            result.put("errorMessage", "");
            result.put("token", token);
            result.put("dataType", "");
        }
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnCacheResult", result, callBack);
    }

    /**
     * Reads page data stored by cacheToLocal. A key that was never stored gives an empty string.
     */
    public void getLocalCache(String param) {
        Map<String, Object> result = new HashMap<>();
        String token = JSON.parseObject(param).getString("token");
        String dataType = JSON.parseObject(param).getString("dataType");
        String cacheData = "";
        if (dataType != null) {
            SharedPreferences preferences = PreferenceUtil.getPrefs("ABK_Web", getFragment().getContext());
            cacheData = preferences.getString(dataType, "");
            // For fxRate with nothing cached, the value is built from the fragment's forex widget.
            // It is returned but not saved.
            if ("fxRate".equals(dataType)) {
                Logger.error(MainAction.class.getSimpleName(), "fxRate:#1");
                if (TextUtils.isEmpty(cacheData)) {
                    Logger.error(MainAction.class.getSimpleName(), "fxRate:#2");
                    getFragment().checkForexWidget();
                    String firstFxValue = getFragment().getFirstCurrency();
                    String secondFxValue = getFragment().getSecondCurrency();

                    Map<String, Object> params = new HashMap<>();
                    List<String> checkedVal = new ArrayList<>();
                    if (!TextUtils.isEmpty(firstFxValue)) {
                        Logger.error(MainAction.class.getSimpleName(), "fxRate:#3" + "+firstFxValue=" + firstFxValue);
                        checkedVal.add(firstFxValue);
                    }
                    if (!TextUtils.isEmpty(secondFxValue)) {
                        Logger.error(MainAction.class.getSimpleName(), "fxRate:#4" + "+secondFxValue=" + secondFxValue);
                        checkedVal.add(secondFxValue);
                    }
                    // Example: first currency USD and an empty second give {"checkedVal":["USD"]}.
                    // When both are empty, cacheData stays "".
                    if (!checkedVal.isEmpty()) {
                        params.put("checkedVal", checkedVal);
                        cacheData = JSONObject.toJSONString(params);
                        Logger.error(MainAction.class.getSimpleName(), "fxRate:#5" + "+cacheData=" + cacheData);
                    }
                } else {
                    Logger.error(MainAction.class.getSimpleName(), "fxRate:#6" + "+cacheData=" + cacheData);
                }
            }
            result.put("cacheData", cacheData);
            result.put("state", "00");
            result.put("errorMessage", "");
            result.put("token", token);
            result.put("dataType", dataType);
        } else {
            result.put("state", "99");
            result.put("errorMessage", "");
            result.put("token", token);
            result.put("dataType", "");
            result.put("cacheData", cacheData);
        }
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnLocalCache", result, callBack);
    }

    /**
     * Starts speech input after storing the recognition language, page language and token on the
     * fragment for the later reply.
     */
    public void startVoiceRecg(String param) {
        JSONObject object = JSONObject.parseObject(param);
        String language = object.getString("language");
        String dialect = object.getString("dialect");
        String token = object.getString("token");

        // Dialect "ma" selects mandarin and "ca" selects cantonese. Anything else, including a
        // missing dialect, selects en_us.
        if ("ma".equals(dialect)) {
            getFragment().setSpeechLanguage("mandarin");
        } else if ("ca".equals(dialect)) {
            getFragment().setSpeechLanguage("cantonese");
        } else {
            getFragment().setSpeechLanguage("en_us");
        }

        getFragment().setLanguage(language);

        getFragment().setToken(token);

        getFragment().getMainActivity().requestSpeechInput("flag_audo_in_mbk");
    }

    public void getContactsData(String param) {
        Logger.debug(MainAction.class.getSimpleName(),param);
        // The token is kept in the inherited tokenStr so that sendContactsData can echo it after
        // contacts have loaded.
        tokenStr = decodeToken(param);
        getFragment().loadContacts();
    }

    /**
     * Replies with the contacts loaded after getContactsData. contactsData has to be non-null
     * because it is logged with toString.
     */
    public void sendContactsData(String state, Object contactsData) {
        Map<String, Object> result = new HashMap<>();
        result.put("state", state);
        result.put("errorMessage", "");
        result.put("token", !TextUtils.isEmpty(tokenStr) ? tokenStr : "");
        result.put("contactsData", contactsData);
        Logger.debug(MainAction.class.getSimpleName(), contactsData.toString());
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnContactsResult", result, callBack);
    }

    /**
     * Maps success to state "00" or "99" and echoes the file id, index, overlay operation and
     * token.
     */
    public void returnDeleteFileResult(WebView webView, boolean success, String fileId, String fileIndex, String operate, String token) {
        Map<String, String> result = new HashMap<>();
        result.put("state", success ? "00" : "99");
        result.put("errorMessage", "");
        result.put("appFileId", fileId);
        result.put("fileParentIndex", fileIndex);
        result.put("overlayOperate", operate);
        result.put("token", token);
        JsBridge.getInstance().callWithMapParams(webView, "returnDeleteFileResult", result, callBack);
    }

    public void returnSelectFileResult(WebView webView, String state, String msg, String imageData, String thumbImageData, String appFileId, String fileSize, String extraInfo, String type) {
        Map<String, String> result = new HashMap<>();
        result.put("state", state);
        result.put("errorMessage", msg);
        result.put("thumbnailImageData", thumbImageData);
        result.put("appFileId", imageData);
        result.put("fileSize", appFileId);
        result.put("fileType", fileSize);
        result.put("fileName", type);
        String fileParentIndex = "";
        String itemId = "";
        String isReUpload = "";
        String token = "";
        // extraInfo is optional JSON. fileParentIndex, uploadItemId and reupload are cast to
        // String, so a non-string value there throws ClassCastException, while token goes through
        // getString.
        if (!TextUtils.isEmpty(extraInfo)) {
            JSONObject object = JSON.parseObject(extraInfo);
            if (object != null) {
                fileParentIndex = (String) object.get("fileParentIndex");
                itemId = (String) object.get("uploadItemId");
                isReUpload = (String) object.get("reupload");
                token = object.getString("token");
            }
        }

        if (TextUtils.isEmpty(token)) {
            token = "";
        }

        result.put("fileParentIndex", fileParentIndex);
        result.put("uploadItemId", itemId);
        result.put("reupload", isReUpload);
        result.put("token", token);
        JsBridge.getInstance().callWithMapParams(webView, "returnSelectFileResult", result, callBack);
        // The fragment's image path is cleared after each reply.
        getFragment().setImagePath("");
    }

    public void scanFPSQRCode(String param) {
        // The session is kept before the scanner opens, so leaving the web page does not end it.
        getFragment().getMainActivity().setKeepSession(true);
        getFragment().handleFpsQrCode(param);
    }

    public void scanFPSQRCodeResult(String param) {
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "scanFPSQRCodeResult", param, callBack);
    }

    /**
     * Renders a QR code as a Base64 PNG and returns it to createQRCodeResult.
     */
    public void createQRCode(String param) {
        Logger.debug(TAG, param);
        FPSQRCodeBean bean = new Gson().fromJson(param, new TypeToken<FPSQRCodeBean>(){}.getType());
        bean.getLanguage();
        String qrcode = bean.getQrcode();
        String token = bean.getToken();
        // size is parsed as an int and used for both width and height, so a non-numeric size
        // throws NumberFormatException.
        int size = Integer.parseInt(bean.getSize());
        // The fps_logo bitmap is passed to the encoder together with the text and size.
        String image = FileUtil.encodeBitmapToBase64("png", QRCodeEncoder.createQrCode(qrcode, size, size,
                BitmapFactory.decodeResource(getFragment().getResources(), R.mipmap.fps_logo)));
        Map<String, String> result = new HashMap<>();
        result.put("state", "00");
        result.put("errorMessage", "");
        result.put("token", token);
        result.put("image", image);
        String json = JSONObject.toJSON(result).toString();
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "createQRCodeResult", json, callBack);
    }

    public void returnRecgResult(String param) {
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "returnRecgResult", param, callBack);
    }

    public void returnScanResult(Map param) {
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnScanResult", param, callBack);
    }

    public void showMBKTimeoutOverlay(String param) {
        DeviceBridge.showTimeoutOverlay(getFragment().getContext(), getFragment().getWebView(), param);
    }

    /**
     * Opens the left drawer. The two parses only check that param is a JSON object, and a failure
     * stops before the drawer opens.
     */
    public void showLeftMenu(String param) {
        try {
            JSON.parseObject(param).getString("currentFnId");
            JSON.parseObject(param).getString("srcApp");
            getFragment().getMainActivity().getLeftMenu().openDrawer();
        } catch (Exception e) {

        }
    }

    public void returnFundInfo(String param) {
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "returnFundInfo", param, callBack);
    }

    /**
     * getPromoAmounts sends "00" with a count, "00" with "0" when nothing is stored, or "99" with
     * an empty count on any failure.
     */
    public void returnPromoAmounts(String token, String state, String count) {
        Map<String, String> result = new HashMap<>();
        result.put("state", state);
        result.put("token", token);
        result.put("errorMessage", "");
        result.put("count", count);
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnPromoAmounts", result, callBack);
    }

    public void getFundInfo(String param) {
        getFragment().handleFundSearch(param);
    }

    public void getBranchInfo(String param) {
        getFragment().handleBranchSearch(param);
    }

    /**
     * Returns watchlist cookies for the given URL to returnEtnetCookie.
     */
    public void getEtnetCookie(String param) {
        String token = JSON.parseObject(param).getString("token");
        Map<String, Object> result = new HashMap<>();
        String etnetUrl = JSON.parseObject(param).getString("etneturl");
        result.put("state", "00");
        result.put("errorMessage", "");
        result.put("token", token);
        String boci = getFragment().getWatchlistCookie(etnetUrl);
        // The watchlist cookie is split on commas, so "a,b" becomes ["a","b"]. An empty cookie
        // becomes a one-element array holding "".
        result.put("watchList", !TextUtils.isEmpty(boci)? boci.split(",") : new String[]{""});
        String boci_as = getFragment().getCookieValue(etnetUrl, "boci_watchlist_AS=");
        result.put("boci_watchlist_AS", boci_as);
        String boci_as_hk_tmp = getFragment().getCookieValue(etnetUrl, "boci_watchlist_HK_TMP=");
        result.put("boci_watchlist_HK_TMP", boci_as_hk_tmp);
        String boci_as_as_tmp = getFragment().getCookieValue(etnetUrl, "boci_watchlist_AS_TMP=");
        result.put("boci_watchlist_AS_TMP", boci_as_as_tmp);

        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnEtnetCookie", result, callBack);
    }

    /**
     * Saves the fund terms flag only when it is exactly "Y" or "N". Anything else replies "99" and
     * stores nothing.
     */
    public void setFundTNCFlag(String param) {
        String state = "00";
        String fundTNCFlag;
        // The flag is assigned inside the condition. Evaluation stops at an empty param, so the
        // param is never parsed in that case.
        if (TextUtils.isEmpty(param) || TextUtils.isEmpty(fundTNCFlag = JSON.parseObject(param).getString("fundTNCFlag")) || !("Y".equals(fundTNCFlag) || "N".equals(fundTNCFlag))) {
            state = "99";
        } else {
            SharedPreferencesUtil.putPreference("fundTNCflag.key", fundTNCFlag);
        }
        // An empty param gives an empty token instead of parsing.
        String token = TextUtils.isEmpty(param) ? "" : JSON.parseObject(param).getString("token");
        Map<String, String> result = new HashMap<>();
        result.put("state", state);
        result.put("errorMessage", "");
        result.put("token", token);
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnSetFundTNCFlagResult", result, callBack);
    }

    public void getFundTNCFlag(String param) {
        String token = JSON.parseObject(param).getString("token");
        Map<String, String> result = new HashMap<>();
        result.put("state", "00");
        result.put("errorMessage", "");
        // Returns whatever setFundTNCFlag last stored, or what getPreference returns when nothing
        // has been stored.
        result.put("fundTNCFlag", SharedPreferencesUtil.getPreference("fundTNCflag.key", String.class));
        result.put("token", token);
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnGetFundTNCFlagResult", result, callBack);
    }

    public void openPdfFile(String param) {
        OpenPdfPresenter.getInstance().openPdf(getFragment().getContext(), getFragment().getWebView(), param);
    }

    public void callAppMotion(String param) {
        getFragment().handleBanner(param);
    }

    public void checkID(String param) {
        MbkBridge.startTransactionAltFromJson(getFragment().getMainActivity(), param);
    }

    /**
     * Wraps the message in single quotes unless it already starts with one. For example, Failed
     * becomes 'Failed'. A null msg throws.
     */
    public void showFailToast(String msg) {
        if(!msg.startsWith("'")){
            msg = "'" + msg + "'";
        }
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "showFailToast", msg, callBack);
    }

    /**
     * Applies the same quoting as showFailToast.
     */
    public void showSuccessToast(String msg) {
        if(!msg.startsWith("'")){
            msg = "'" + msg + "'";
        }
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "showSuccessToast", msg, callBack);
    }

    /**
     * Forwards the page's function and action ids to the chat SDK. A missing or non-numeric ts
     * throws inside the try, and nothing is sent.
     */
    public void notifyMbkfuncId(String param) {
        try{
            String timeStamp = JSON.parseObject(param).getString("ts");
            String fnId = JSON.parseObject(param).getString("functionId");
            String btnId = JSON.parseObject(param).getString("actionId");
            ChatSDKManager.notifyMbkfuncId(Long.parseLong(timeStamp), fnId, btnId);
        }catch (Exception e) {

        }
    }

    /**
     * The page's functionId is passed as the client code, together with the fixed app id "MBK".
     */
    public void notifyMbaMbkpageId(String param) {
        try{
            String timeStamp = JSON.parseObject(param).getString("ts");
            String clientCode = JSON.parseObject(param).getString("functionId");
            String pageId = JSON.parseObject(param).getString("pageId");
            ChatSDKManager.notifyMbaMbkpageId(Long.parseLong(timeStamp), "MBK", clientCode, pageId);
        }catch (Exception e) {

        }
    }

    /**
     * Plays a captcha audio clip. A parse failure, or an exception from the fragment, replies "99"
     * with an empty token.
     */
    public void playCaptchaVoice(String param) {
        try {
            String audioData = JSON.parseObject(param).getString("url");
            String token = JSON.parseObject(param).getString("token");
            getFragment().playCaptchaVoice(audioData, token);
        } catch (Exception e) {
            returnPlayCaptchaVoiceResult("99", "");
        }
    }

    public void returnPlayCaptchaVoiceResult(String state, String token) {
        Map<String, String> result = new HashMap<>();
        result.put("state", state);
        result.put("errorMessage", "");
        result.put("token", token);
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnPlayCaptchaVoiceResult", result, callBack);
    }

    /**
     * The device bridge updates the event and sends its own reply to the web view.
     */
    public void updateCalendarEvent(String data) {
        Logger.error(TAG,"updateCalendarEvent,data:" + data);
        DeviceBridge.updateCalendarEvent(getFragment().getContext(), getFragment().getWebView(), data);
    }

    /**
     * Deletes a calendar event. A parse failure or null body sends no reply, and an exception
     * during deletion replies "99".
     */
    public void delCalendarEvent(String data) {
        Logger.error(TAG,"updateCalendarEvent,data:" + data);
        CalendarEventBean body = null;
        Gson gson = new Gson();
        try {
            body = gson.fromJson(data, CalendarEventBean.class);
        } catch (JsonSyntaxException e) {
            Logger.debug(TAG,"calendarEventBean parse exception");
        }
        if (body != null) {
            try {
                getFragment().deleteCalendarEvent(body);
            } catch (Exception e) {
                returnDelCalendarEventResult(body, "99");
            }
        }
    }

    /**
     * Uses the event's token and id, so body has to be non-null.
     */
    public void returnUpdateCalendarEventResult(CalendarEventBean body, String state) {
        Map<String, String> result = new HashMap<>();
        result.put("state", state);
        result.put("token", body.getToken());
        result.put("eventId", body.getEventId());
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnUpdateCalendarEventResult", result, callBack);
    }

    /**
     * Sends state and token only. Unlike the update reply, it carries no event id.
     */
    public void returnDelCalendarEventResult(CalendarEventBean body, String state) {
        Map<String, String> result = new HashMap<>();
        result.put("state", state);
        result.put("token", body.getToken());
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnDelCalendarEventResult", result, callBack);
    }

    public void keepVibrate(String param) {
        DeviceBridge.vibrate(getFragment().getContext(), param);
    }

    public void isTargetAppExist(String param) {
        SystemBridge.isTargetAppExist(getFragment().getMainActivity(), getFragment().getWebView(), param);
    }

    /**
     * The parameter is ignored, and the web manager shows its error page.
     */
    public void displayErrorPage(String param) {
        Logger.info(TAG, ">>> displayErrorPage <<<");
        getFragment().getWebManager().showErrorPage();
    }

    public void goToSettingPage(String param) {
        AppUtils.getInstance().openAppSettings(getFragment().getMainActivity());
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The parameter is ignored. The flag only influences the next startOnlineChat.
     */
    public void isAbkLoginPage(String param){
        isAbkLoginPage = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Pushes the login state, name and last-login tip to the left menu. Any parse or update
     * failure is caught without a reply.
     */
    public void updateLoginStatus(String param) {
        try {
            String status = JSON.parseObject(param).getString("isLogin");
            String name = JSON.parseObject(param).getString("name");
            String tips = JSON.parseObject(param).getString("lastLoginTip");
            getFragment().getMainActivity().getLeftMenu().updateLoginState(status, name, tips);
        } catch (Exception e) {
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isDarkText() {
        return isDarkText;
    }

    public void setDarkText(boolean darkText) {
        isDarkText = darkText;
    }

    /**
     * Every fragment-based handler goes through this method, so they all throw when no fragment is
     * held. A held fragment that is not an MbkFragment fails the cast.
     */
    public MbkFragment getFragment() {
       if(fragment == null) {
           throw new RuntimeException("Activity has been recycled.");
       }
       return  (MbkFragment) fragment;
    }

}
