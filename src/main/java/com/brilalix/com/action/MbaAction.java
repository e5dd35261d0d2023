/*
 * Serves calls from the web page inside an MbaFragment and sends the answers back through
 * JsBridge. Most public methods take a JSON string from the page and read its fields with
 * fastjson. They then act on the fragment, its main activity, the ABK_Web preferences or the
 * favourite-promotion database. Each then calls a named JavaScript function with a map or string
 * that usually holds state "00" or "99" and the page's token. The return* methods are called from
 * native code to push results such as file selection, branch choice, coordinates and scans into
 * the page. Every fragment access goes through getFragment, which throws once the inherited
 * reference is null, and EventBus messages carry session refresh and pending calls to other
 * components.
 */
package com.brilalix.com.action;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.bean.FingerMethodBean;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.db.branch.FavoritePromotionDao;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FavoritePromotionData;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PhoneUtil;
import com.brilalix.com.utils.PreferenceUtil;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.hybrid.JsBridge;
import com.brilalix.com.webbridge.DeviceBridge;
import com.brilalix.com.webbridge.OpenPdfPresenter;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;
import com.nortato.NortaTo;
import com.nortato.callback.RootCheckCallback;
import com.nortato.okhttp.callback.Callback;
import com.belnoro.chat.ChatSDKManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.sotp.util.SotpNavigator;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class MbaAction extends BaseAction {

    private static final String TAG = MbaAction.class.getSimpleName();

    public MbaAction(Fragment fragment) {
        super(fragment);
    }

    /**
     * Built from an activity; every bridge method here still goes through getFragment, so it
     * throws if the inherited fragment reference is null.
     */
    public MbaAction(Activity activity) {
        super(activity);
    }

    /**
     * Narrows the inherited fragment to MbaFragment for every bridge method; a null reference
     * raises RuntimeException and a fragment of another type fails the cast.
     */
    public MbaFragment getFragment() {
        if (fragment == null) {
            throw new RuntimeException("Fragment has been recycled.");
        } else {
            return (MbaFragment) fragment;
        }
    }

    /**
     * Always reports state "00" with an empty errorMessage to returnGetBigImageResult; the WebView
     * is supplied by the caller rather than taken from the fragment.
     */
    public void uploadBigPic(WebView webView, String bigImageData, String appFileId,
                             String fileParentIndex, String imageFileName, String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("state", "00");
        params.put("errorMessage", "");
        params.put("imageData", bigImageData);
        params.put("appFileId", appFileId);
        params.put("fileParentIndex", fileParentIndex);
        params.put("imageFileName", imageFileName);
        params.put("token", token);
        JsBridge.getInstance().callWithMapParams(webView, "returnGetBigImageResult", params, callBack);
    }

    public void showSuccessToast(String msg) {
        // Wraps the message in single quotes unless its first character already is one, so the
        // bridge receives a JavaScript string literal: hello becomes 'hello', while 'hello' stays
        // as is. Only the first character is checked, and a null msg throws here.
        msg = msg.startsWith("'") ? msg : "'" + msg + "'";
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "showSuccessToast", msg, callBack);

    }


    /**
     * Uses the same quoting rule as showSuccessToast before calling showFailToast.
     */
    public void showFailToast(String msg) {
        msg = msg.startsWith("'") ? msg : "'" + msg + "'";
        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "showFailToast", msg, callBack);
    }

    /**
     * The param from the page is ignored; closing is left entirely to the fragment.
     */
    public void closePage(String param) {
        getFragment().closePage();
    }

    /**
     * State is "00" when success is true and "99" otherwise; errorMessage is always empty, and the
     * overlayOperate string is returned to the page unparsed.
     */
    public void returnDeleteFileResult(WebView webView, boolean success, String appFileId, String fileParentIndex, String overlayOperate, String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("state", success ? "00" : "99");
        params.put("errorMessage", "");
        params.put("appFileId", appFileId);
        params.put("fileParentIndex", fileParentIndex);
        params.put("overlayOperate", overlayOperate);
        params.put("token", token);
        JsBridge.getInstance().callWithMapParams(webView, "returnDeleteFileResult", params, callBack);
    }

    public void updateLoginStatus(String param) {
        try {
            // Parses param once per field; a malformed string or any failure in the left-menu
            // update is caught and only logged, and the page gets no reply in either case.
            String isLogin = JSON.parseObject(param).getString("isLogin");
            String name = JSON.parseObject(param).getString("name");
            String lastLoginTip = JSON.parseObject(param).getString("lastLoginTip");
            getFragment().getMainActivity().getLeftMenu().updateLoginState(isLogin, name, lastLoginTip);
        } catch (Exception e) {
            Logger.error(TAG, "updateLoginStatus failed: " + e);

        }
    }

    public void mbaCallFunc(String param) {
        // The cast assumes content is a JSON string; a non-string value, or a param that is not a
        // JSON object, throws here because nothing is caught.
        String url = (String) JSONObject.parseObject(param).get("content");
        // The URL is stored on the application and isEnabledFlag is cleared before key_call_abk_js
        // is posted, so any subscriber handling that event finds both already in place.
        getFragment().getMainActivity().getBaseApplication().setPendingUrl(url);
        getFragment().showPageLoading();
        AppConstants.isEnabledFlag = false;
        EventBus.getInstance().post(new EventMessage("key_call_abk_js", ""));
    }

    /**
     * Reads a value from the ABK_Web preferences keyed by dataType and replies through
     * returnLocalCache. With dataType present the state is "00", and a key never stored yields an
     * empty cacheData. With dataType missing the state is "99" and both dataType and cacheData are
     * empty. The token is echoed in both cases.
     */
    public void getLocalCache(String param) {
        Map<String, Object> params = new HashMap<>();
        String token = JSON.parseObject(param).getString("token");
        String dataType = JSON.parseObject(param).getString("dataType");
        Logger.debug("LocalCache----","getLocalCache" + " dataType--" + dataType + ",  param-"+param);
        if (dataType != null) {
            SharedPreferences prefs = PreferenceUtil.getPrefs("ABK_Web",getFragment().getContext());
            String cacheData = prefs.getString(dataType,"");

            params.put("state", "00");
            params.put("errorMessage", "");
            params.put("token", token);
            params.put("dataType", dataType);
            params.put("cacheData", cacheData);
            Logger.debug("LocalCache----","getLocalCache" + " cacheData--" + cacheData);
        } else {
            params.put("state", "99");
            params.put("errorMessage", "");
            params.put("token", token);
            params.put("dataType", "");
            params.put("cacheData", "");
        }

        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnLocalCache", params, callBack);
    }

    /**
     * Stores cacheData under dataType in the same ABK_Web preferences that getLocalCache reads, so
     * a later getLocalCache with that dataType returns this value. Both fields must be non-null;
     * an empty string counts as present and is stored. When either is missing, state "99" is
     * returned and nothing is written.
     */
    public void cacheToLocal(String param) {
        String token = JSON.parseObject(param).getString("token");
        String dataType = JSON.parseObject(param).getString("dataType");
        String cacheData = JSON.parseObject(param).getString("cacheData");
        Logger.debug("LocalCache----","cacheToLocal" + " param--" + param + ", cacheData--" + cacheData);

        Map<String, Object> params = new HashMap<>();

        if (cacheData != null && dataType != null) {
            params.put("state", "00");
            params.put("errorMessage", "");
            params.put("token", token);
            params.put("dataType", dataType);

            Logger.debug("LocalCache----","cacheData is empty--" + TextUtils.isEmpty(cacheData));
            SharedPreferences prefs = PreferenceUtil.getPrefs("ABK_Web",getFragment().getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(dataType, cacheData);
            // commit() writes synchronously, so the value is already persisted when
            // returnCacheResult reaches the page and an immediate getLocalCache sees it.
            editor.commit();
        } else {
            params.put("state", "99");
            params.put("errorMessage", "");
            params.put("token", token);
            params.put("dataType", "");
        }

        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnCacheResult", params, callBack);
    }

    public void selectFile(String param) {
        getFragment().selectFile(param);
    }

    public void uploadFiles(String param) {
        getFragment().handleUploadResult(param);
    }


    /**
     * uploadResult is passed as a raw string, without the quote wrapping that showSuccessToast
     * applies.
     */
    public void returnUploadImagesResult(WebView webView, String uploadResult) {
        JsBridge.getInstance().callWithStringParam(webView, "returnUploadFilesResult", uploadResult, callBack);
    }


    /**
     * Builds the returnSelectFileResult reply, passing the file fields through unchanged.
     * fileParentIndex, uploadItemId, reupload and token come from the overlayOperate JSON sent
     * with the original request and stay empty when overlayOperate is empty. For example,
     * {"fileParentIndex":"2","uploadItemId":"a1","token":"t"} yields those values with reupload
     * null, because only token is normalised to empty.
     */
    public void returnSelectFileResult(WebView webView, String state, String errorMessage, String appFileId, String thumbnailImageData,
                                       String fileSize, String fileType, String overlayOperate, String fileName) {
        Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        params.put("errorMessage", errorMessage);
        params.put("thumbnailImageData", thumbnailImageData);
        params.put("appFileId", appFileId);
        params.put("fileSize", fileSize);
        params.put("fileType", fileType);
        params.put("fileName", fileName);
        String fileParentIndex = "";
        String uploadItemId = "";
        String reupload = "";
        String token = "";
        if (!TextUtils.isEmpty(overlayOperate)) {
            JSONObject object = JSONObject.parseObject(overlayOperate);
            if (object != null) {
                // These three fields are cast directly to String, so a numeric JSON value here
                // throws ClassCastException, while token uses getString and accepts any JSON type.
                fileParentIndex = (String) object.get("fileParentIndex");
                uploadItemId = (String) object.get("uploadItemId");
                reupload = (String) object.get("reupload");
                token = object.getString("token");
            }
        }

        if (TextUtils.isEmpty(token)) {
            token = "";
        }

        params.put("fileParentIndex", fileParentIndex);
        params.put("uploadItemId", uploadItemId);
        params.put("reupload", reupload);
        params.put("token", token);
        JsBridge.getInstance().callWithMapParams(webView, "returnSelectFileResult", params, callBack);
        // The fragment's selected image is cleared only after the reply has been handed to the
        // bridge.
        getFragment().setSelectedImage("");


    }

    public void deleteFile(String param) {
        getFragment().getMainActivity().handleDeleteFile(getFragment(), param);

    }


    /**
     * Loads every saved favourite promotion and sends them as collectList. The whole map is
     * serialised by fastjson into one JSON string and sent with callWithStringParam, unlike the
     * map-based replies elsewhere. The DAO is closed before the bridge call.
     */
    public void getPromoList(String param) {
        String token = JSON.parseObject(param).getString("token");
        FavoritePromotionDao dao = new FavoritePromotionDao(getFragment().getContext());
        List<FavoritePromotionData> list = dao.findAll();
        dao.close();
        Map<String, Object> params = new HashMap<>();
        params.put("state", "00");
        params.put("errorMessage", "");
        params.put("token", token);
        params.put("collectList", list);
        String jsonString = JSONObject.toJSONString(params);

        JsBridge.getInstance().callWithStringParam(getFragment().getWebView(), "returnPromoList", jsonString, callBack);

    }

    /**
     * Action "A" saves or updates the promotion with its type and expireDate, "D" deletes it by
     * type and promotion ID, and any other action changes nothing. The reply reports state "00"
     * and echoes the input fields whichever branch ran.
     */
    public void collectPromo(String param) {
        String promotionID = JSON.parseObject(param).getString("promotionID");
        String type = JSON.parseObject(param).getString("type");
        String action = JSON.parseObject(param).getString("action");
        String expireDate = JSON.parseObject(param).getString("expireDate");

        FavoritePromotionDao dao = new FavoritePromotionDao(getFragment().getContext());
        if ("A".equals(action)) {
            FavoritePromotionData data = new FavoritePromotionData();
            data.setPromotionID(promotionID);
            data.setType(type);
            data.setExpireDate(expireDate);
            dao.saveOrUpdate(data);
        } else if ("D".equals(action)) {
            dao.deletePromotion(type, promotionID);
        }

        dao.close();

        Map<String, Object> params = new HashMap<>();
        params.put("state", "00");
        params.put("errorMessage", "");
        params.put("promotionID", promotionID);
        params.put("type", type);
        params.put("expireDate", expireDate);
        params.put("action", action);

        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnCollectPromo", params, callBack);

    }

    public void getPromoAmounts(String param) {
        String token = JSON.parseObject(param).getString("token");
        FavoritePromotionDao dao = new FavoritePromotionDao(getFragment().getContext());
        List<FavoritePromotionData> list = dao.findAll();
        // The count is sent as a string; an empty list gives "0", and three saved rows give "3".
        String count = list.isEmpty() ? "0" : String.valueOf(list.size());
        dao.close();
        Map<String, Object> params = new HashMap<>();
        params.put("state", "00");
        params.put("errorMessage", "");
        params.put("token", token);
        params.put("count", count);

        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnPromoAmounts", params, callBack);
    }

    public void isPromoCollected(String param) {
        String promotionID = JSON.parseObject(param).getString("promotionID");
        String type = JSON.parseObject(param).getString("type");
        FavoritePromotionDao dao = new FavoritePromotionDao(getFragment().getContext());
        // Looks up by the same type and promotionID pair that collectPromo deletes by; a found row
        // gives "Y", otherwise "N".
        FavoritePromotionData promotion = dao.findPromotion(type, promotionID);
        String isCollected = promotion == null ? "N" : "Y";
        dao.close();
        Map<String, Object> params = new HashMap<>();
        params.put("state", "00");
        params.put("errorMessage", "");
        params.put("promotionID", promotionID);
        params.put("type", type);
        params.put("isCollected", isCollected);

        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnIsPromoCollected", params, callBack);
    }


    /**
     * Only posts key_refresh_abk_session_js; the param is ignored and the page gets no reply.
     */
    public void keepAbkSession(String param) {
        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
    }

    /**
     * Builds a FunctionInfoBean from the page's fields and gives the same bean to the fragment and
     * the left menu. isCounted and isShowTeachingPage are set only when non-empty, which leaves
     * the bean's own values otherwise. The function key is handled unless isShowTeachingPage is
     * exactly "N", so a missing value still triggers it. Any failure is logged, with no reply to
     * the page.
     */
    public void enterFn(String param) {
        try {
            String currentFnId = JSON.parseObject(param).getString("currentFnId");
            String srcApp = JSON.parseObject(param).getString("srcApp");
            String backId = JSON.parseObject(param).getString("backId");
            String isCounted = JSON.parseObject(param).getString("isCounted");
            String isShowTeachingPage = JSON.parseObject(param).getString("isShowTeachingPage");
            FunctionInfoBean functionInfoBean = new FunctionInfoBean();
            functionInfoBean.setCurrentFnId(currentFnId);
            functionInfoBean.setBackId(backId);
            functionInfoBean.setSrcApp(srcApp);
            if (!TextUtils.isEmpty(isCounted)) {
                functionInfoBean.setIsCounted(isCounted);
            }
            if (!TextUtils.isEmpty(isShowTeachingPage)) {
                functionInfoBean.setIsShowTeachingPage(isShowTeachingPage);
            }
            getFragment().applyFunctionInfo(functionInfoBean);
            getFragment().getMainActivity().getLeftMenu().setFunctionInfo(functionInfoBean);
            if (!"N".equals(isShowTeachingPage)) {
                getFragment().handleFunctionKey(currentFnId);
            }
        } catch (Exception e) {
            Logger.error(TAG, "enterFn failed: " + e);

        }
    }

    public void callAppMotion(String param) {
        getFragment().handleBannerJson(param);
    }

    /**
     * Requests the url and discards the outcome: the body is read as a string, and both callbacks
     * do nothing, so neither success nor failure reaches the page. A missing or empty url sends no
     * request.
     */
    public void mbaClickRate(String param) {
        String url = JSON.parseObject(param).getString("url");
        if (!TextUtils.isEmpty(url)) {
            ServerApi.getInstance().fetchUrl(this.getFragment().getContext(), url, new Callback() {
                @Override
                public Object parseNetworkResponse(Response response) throws IOException {
                    return response.body().string();
                }

                @Override
                public void onError(Request call, Exception e) {
                }

                @Override
                public void onResponse(Object object) {
                }
            });
        }
    }

    /**
     * A parse failure leaves all three fields null, so nothing is shared. Without imgLink the
     * content is passed straight to AppUtils.shareFile; with imgLink the fragment's downloadFile
     * is called instead.
     */
    public void shareContent(String param) {
        String shareType = null;
        String shareContent = null;
        String imgLink = null;

        try {
            shareType = JSON.parseObject(param).getString("shareType");
            shareContent = JSON.parseObject(param).getString("shareContent");
            imgLink = JSON.parseObject(param).getString("imgLink");
        } catch (Exception e) {

        }

        if (!TextUtils.isEmpty(shareType)) {
            if (TextUtils.isEmpty(imgLink)) {
                AppUtils.getInstance().shareFile(getFragment(), shareContent, shareType, imgLink);
            } else {
                getFragment().downloadFile(shareContent, shareType, imgLink);
            }

        }

    }

    public void shareTransRecord(String param) {
        // Domain "012" uses downloadPromoImage and any other domain uses sharePicture, each given
        // the raw param; AppConstants.domainCache must be non-null because equals is called on it.
        if (AppConstants.domainCache.equals("012")) {
            getFragment().downloadPromoImage(param);
        } else {
            getFragment().sharePicture(param);
        }
    }

    /**
     * Only type "EQR" is handled, by opening QRCODE_ORDER with the token in the bundle; other
     * types and parse errors do nothing.
     */
    public void scanQRCode(String param) {
        try {
            String type = JSON.parseObject(param).getString("type");
            String token = JSON.parseObject(param).getString("token");
            if ("EQR".equals(type)) {
                Bundle bundle = new Bundle();
                bundle.putString("token", token);
                getFragment().getMainActivity().showFragment("QRCODE_ORDER", bundle);
            }
        } catch (Exception e) {

        }
    }

    /**
     * When isCallback is "Y", the application is put into branch-select mode and records this
     * fragment's tag as the branch callback target. The url, or an empty string, becomes the
     * fragment's pending URL. Optional filters go into the bundle only when non-empty.
     */
    public void openNearbyBranch(String param) {
        JSONObject jsonObject = JSONObject.parseObject(param);
        String language = jsonObject.getString("language");
        String token = jsonObject.getString("token");
        String branchCode = jsonObject.getString("branchCode");
        String isCallback = jsonObject.getString("isCallback");
        String serviceType = jsonObject.getString("serviceType");
        String url = jsonObject.getString("url");
        String abkPageKey = jsonObject.getString("abkPageKey");

        if (!TextUtils.isEmpty(isCallback) && "Y".equals(isCallback)) {
            getFragment().getMainActivity().getBaseApplication().setBranchSelectMode(true);
            getFragment().getMainActivity().getBaseApplication().setBranchCallbackTag(getFragment().getTag());
        }
        getFragment().setPendingUrl(!TextUtils.isEmpty(url) ? url : "");
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(branchCode)) {
            // branchCode is parsed as an integer, so "0123" becomes 123 and a non-numeric code
            // throws NumberFormatException out of this method before BRANCH is shown.
            bundle.putInt("branch_branch_code.key", Integer.valueOf(branchCode));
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
     * Sends the chosen branch's code, region and district to returnNearbyBranchResult; token is
     * always sent empty because no request token is kept for this reply.
     */
    public void returnBranchMapSelected(BranchData branchData) {
        Map<String, Object> map = new HashMap<>();
        map.put("token", "");
        map.put("branchCode", branchData.getBocbranchid());
        map.put("regionId", branchData.getRegionId());
        map.put("districtId", branchData.getDistrictId());

        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnNearbyBranchResult", map, callBack);

    }


    public void showLeftMenu(String param) {
        try {
            // A malformed param throws while parsing, which skips openDrawer, so the drawer stays
            // as it was.
            String currentFnId = JSON.parseObject(param).getString("currentFnId");
            String srcApp = JSON.parseObject(param).getString("srcApp");
            getFragment().getMainActivity().getLeftMenu().openDrawer();
        } catch (Exception e) {

        }
    }

    /**
     * For isShowed "true", records whether the drawer was open, flags the overlay on both fragment
     * and activity and closes the drawer. For "false", clears those flags and reopens the drawer
     * only if it was open before. Any other value, including a parse failure, changes nothing.
     */
    public void showOverlayFullScreen(String param) {
        String isShowed = null;
        try {
            isShowed = JSON.parseObject(param).getString("isShowed");
        } catch (Exception e) {

        }

        if ("true".equals(isShowed)) {
            // remember whether the side menu was open so it can be restored when the overlay closes
            if (getFragment().getMainActivity().getLeftMenu().isDrawerOpen()) {
                getFragment().setMenuOpenBeforeOverlay(true);
            } else {
                getFragment().setMenuOpenBeforeOverlay(false);
            }
            getFragment().setOverlayShowing(true);
            getFragment().getMainActivity().setOverlayShown(true);
            getFragment().getMainActivity().getLeftMenu().closeDrawer();
        } else if ("false".equals(isShowed)) {
            // The instanceof check keeps the drawer from reopening over a different screen that
            // became current while the overlay was up.
            if (getFragment().isMenuOpenBeforeOverlay()
                    && getFragment().getMainActivity().getCurrentFragment() instanceof MbaFragment) {
                getFragment().getMainActivity().getLeftMenu().openDrawer();
            }
            // Reset here so a later "false" without a matching "true" cannot reopen the drawer.
            getFragment().setMenuOpenBeforeOverlay(false);
            getFragment().setOverlayShowing(false);
            getFragment().getMainActivity().setOverlayShown(false);
        }
    }

    public void returnCoordinate(HashMap<String, String> map) {
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(),
                "returnCoordinate", map, callBack);
    }

    public void getCoordinate(String param) {
        String token = JSON.parseObject(param).getString("token");
        // The token is stored on the fragment before location is requested, so it is already in
        // place when the location result is handled.
        getFragment().setToken(token);
        getFragment().requestLocation();
    }

    /**
     * Replies "Y" when the device reports telephony, otherwise "N"; if param fails to parse, a
     * reply is still sent with a null token.
     */
    public void isSupportDial(String param) {
        String token = null;
        try {
            token = JSON.parseObject(param).getString("token");
        } catch (Exception e) {
        }

        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("isSupport", PhoneUtil.hasTelephony(getFragment().getContext()) ? "Y" : "N");
        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnIsSupportDial", map, callBack);

    }

    public void getBigImage(String param) {
        getFragment().getMainActivity().uploadBigImage(getFragment(), param);

    }

    public void returnScanResult(WebView webView, String scanResult) {
        JsBridge.getInstance().callWithStringParam(webView, "returnScanResult", scanResult, callBack);
    }

    /**
     * Always replies state "00" with the push status from AppUtils; the token is null when param
     * fails to parse.
     */
    public void getAppPushStatus(String param) {
        String token = null;
        try {
            token = JSON.parseObject(param).getString("token");
        } catch (Exception e) {

        }

        String status = AppUtils.getInstance().getPushNotifStatus(getFragment().getContext());

        Map<String, Object> map = new HashMap<>();
        map.put("state", "00");
        map.put("token", token);
        map.put("pushStatus", status);

        JsBridge.getInstance().callWithMapParams(getFragment().getWebView(), "returnAppPushStatusResult", map, callBack);
    }

    public void goToSettingPage(String param) {
        AppUtils.getInstance().openAppSettings(getFragment().getMainActivity());
    }

    public void appReloadHomePage() {
        getFragment().reload();
    }

    public void openPdfFile(String param) {
        OpenPdfPresenter.getInstance().openPdf(getFragment().getContext(), getFragment().getWebView(), param);
    }

    /**
     * Forwards the page and function IDs to the chat SDK tagged "MBA". ts must be a decimal long
     * such as "123"; a missing or non-numeric ts, or any other failure, is swallowed with no
     * reply.
     */
    public void notifyMbaMbkpageId(String param) {

        try {

            String time = JSON.parseObject(param).getString("ts");
            String functionId = JSON.parseObject(param).getString("functionId");
            String pageId = JSON.parseObject(param).getString("pageId");

            ChatSDKManager.notifyMbaMbkpageId(Long.parseLong(time), "MBA", functionId, pageId);
        } catch (Exception e) {

        }
    }

    private String decodeToken(String token) {
        return new Gson().fromJson(token, Token.class).getToken();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * isReady "Y" marks the fragment ready and shows or hides the left menu by hasLeftMenu,
     * leaving it unchanged if that value is neither "Y" nor "N". isReady "N" marks it not ready
     * and hides the menu. handleAppEvent runs whenever isReady is present, even with another
     * value. A parse failure hides the menu and skips the rest, since isReady stays null.
     */
    public void isReadyCallFunc(String param) {
        String isReady = null;
        String hasLeftMenu = null;
        try {
            isReady = JSON.parseObject(param).getString("isReady");
            hasLeftMenu = JSON.parseObject(param).getString("hasLeftMenu");
        } catch (Exception e) {
            getFragment().setLeftMenuVisible(false);
        }

        if (isReady != null) {
            if ("Y".equals(isReady)) {
                getFragment().setReady(true);
                if ("Y".equals(hasLeftMenu)) {
                    getFragment().setLeftMenuVisible(true);
                } else if ("N".equals(hasLeftMenu)) {
                    getFragment().setLeftMenuVisible(false);
                }
            } else if ("N".equals(isReady)) {
                getFragment().setReady(false);
                getFragment().setLeftMenuVisible(false);
            }
            getFragment().handleAppEvent();
        }

    }

    /**
     * Requires a url and treats a missing status as empty. With status "logout", existing
     * ONLINECHAT fragments are removed before a new one is shown. language and from go into the
     * bundle as read, possibly null.
     */
    public void startOnlineChat(String param) {

        String url = JSON.parseObject(param).getString("url");
        String status = JSON.parseObject(param).getString("status");
        String language = JSON.parseObject(param).getString("language");
        String from = JSON.parseObject(param).getString("from");
        if (!TextUtils.isEmpty(url)) {
            status = TextUtils.isEmpty(status) ? "" : status;
            if ("logout".equals(status)){
                getFragment().getMainActivity().removeSameTagFragments("ONLINECHAT");
            }
            Bundle bundle = new Bundle();
            bundle.putString("onlinechat.key", url);
            bundle.putString("login_status.key", status);
            bundle.putString("onlinechat_lang.key", language);
            bundle.putString("onlinechat_from.key", from);
            getFragment().getMainActivity().showFragment("ONLINECHAT", bundle);
        }
    }


    public void getNotificationStatus(String param) {
        DeviceBridge.getNotificationStatus(getFragment().getContext(), getFragment().getWebView(), param);
    }

    public void requestNetworkInfo(String param){
        DeviceBridge.getNetworkInfo(getFragment().getContext(), getFragment().getWebView(), param);
    }

    /**
     * Opens an overlay dialog with the page's title and url; missing fields go into the bundle as
     * null.
     */
    public void showOverlayByUrl(String param) {
        String title = JSON.parseObject(param).getString("title");
        String url = JSON.parseObject(param).getString("url");
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        DialogUtils.showOverlayDialog(getFragment(), bundle).show();
    }

    /**
     * Parses param with Gson into FingerMethodBean and dispatches on functionName. Only
     * checkSoftTokenInfoOffline is handled, and it receives the bean's actionData. Invalid JSON is
     * logged and leaves the bean null, and an unknown name does nothing.
     */
    public void softToken(String param) {
        Logger.error(TAG,"data:"+param);
        Gson gson = new Gson();
        FingerMethodBean methodBean = null;
        try {
            methodBean = gson.fromJson(param, FingerMethodBean.class);
        } catch (JsonSyntaxException e) {
            Logger.debug(TAG, "softTokenMethodBean parse exception");
        }

        if (methodBean != null) {
            if (methodBean.getFunctionName() != null) {
                Logger.error(TAG,"getFunctionName:"+methodBean.getFunctionName()+",getActionData:"+methodBean.getActionData());
                switch (methodBean.getFunctionName()) {
                    case "checkSoftTokenInfoOffline":
                        checkSoftTokenInfoOffline(methodBean.getActionData());
                        break;
                    default:
                        break;
                }
            }
        } else {
            Logger.debug(TAG, "functionName is null");
        }
    }

    /**
     * The root check runs first. On a rooted device, only a message dialog with the root error
     * code appears, and pre-authentication never starts.
     */
    private void checkSoftTokenInfoOffline(String param) {
        NortaTo.getInstance().checkRoot(getFragment().getContext(), new RootCheckCallback() {
            @Override
            public void isRoot() {
                DialogUtils.showMessageDialog(getFragment().getContext(),
                        LanguageUtil.getLocalizedString(getFragment().getContext(), R.string.root_prompt) + " ("
                                + NortaTo.getInstance().getRootErrorCode(getFragment().getContext()) + ")",
                        LanguageUtil.getLocalizedString(getFragment().getContext(), R.string.common_affirm), null).show();
            }
            @Override
            public void isNoRoot() {
                // auth is "B" when AppPreferences.isOfflineFpAllowed() is true and "P" otherwise.
                final String auth = AppPreferences.isOfflineFpAllowed()?"B":"P";
                String fcm = AppUtils.getInstance().getFcmToken(getFragment().getContext());
                // A null FCM token is replaced by a fixed string, so startPreAuthentication always
                // gets a non-null value.
                if(fcm == null){
                    fcm = "testingDefaultDeviceToken";
                }
                // The tips text is encoded with the platform default charset and Base64 NO_WRAP,
                // so it stays on one line. getSecurityTips must return non-null because getBytes
                // is called on it. isActiveFlag is set before navigation begins.
                String jsonStr = getSecurityTips();
                AppConstants.isActiveFlag = true;
                SotpNavigator.startPreAuthentication(fcm, auth, false, new String(Base64.encode(jsonStr.getBytes(), Base64.NO_WRAP)), false,
                        null, "", "", getFragment().getMainActivity());
            }
        });
    }

    /**
     * Picks the preference key from the saved language, with zh_CN, zh_TW and otherwise English,
     * and from the domain. Domain "012" selects the boc_ keys and any other domain the cyb_ keys,
     * so zh_TW with domain "012" reads boc_notice_keyname_tw. A null saved language throws in the
     * switch.
     */
    private String getSecurityTips(){
        String key;
        String language = LanguageUtil.getSavedLanguage(getFragment().getContext());
        switch (language){
            case "zh_CN":
                key = "012".equals(AppConstants.domainCache) ? "boc_notice_keyname_cn" :"cyb_notice_keyname_cn";
                break;
            case "zh_TW":
                key = "012".equals(AppConstants.domainCache) ? "boc_notice_keyname_tw" : "cyb_notice_keyname_tw";
                break;
            case "en":
            default:
                key = "012".equals(AppConstants.domainCache) ? "boc_notice_keyname_en" : "cyb_notice_keyname_en";
                break;
        }

        return SharedPreferencesUtil.getPreference(key, String.class);
    }
}
