/*
 * Looks up the URL stored for a menu item id in a MenuUrl config and reports the outcome through a
 * LeftMenuCallback. requestAosUrl searches the config it is given or, when that is null, fetches
 * constants through ServerApi.loadConstants and parses the response with fastjson; findAosUrl
 * picks the list for the saved language. A non-empty URL goes to onSuccess, and a missing URL or a
 * null parse goes to onEmpty. A parse error, request error, missing certificate or lack of network
 * goes to onFailure, and a certificate mismatch goes to onException.
 */
package com.brilalix.com.widget.leftmenu.request;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.bean.MenuUrlConfig;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.widget.leftmenu.callback.LeftMenuCallback;

import java.util.List;

import okhttp3.Request;

public class MenuUrlRequest {
    public static MenuUrlRequest instance;
    private static final String TAG = "LeftMenuRequest";

    public static MenuUrlRequest getInstance() {
        if(instance ==  null) {
            synchronized (MenuUrlRequest.class) {
                if(instance ==  null) {
                    instance = new MenuUrlRequest();
                }
            }
        }
        return instance;
    }

    /**
     * Uses en_US for "en" and for any unlisted language, unlike MenuDataManager, which falls back
     * to zh_HK. Returns the URL of the matching id, or "" when none matches.
     */
    private String findAosUrl(Context context, MenuUrl preAosUrl,String id) {
        String aosUrl = "";
        List<MenuUrlConfig> list;
        String lan = LanguageUtil.getSavedLanguage(context);
        switch (lan) {
            case "en":
                list = preAosUrl.getResult().getEn_US();
                break;
            case "zh_CN":
                list = preAosUrl.getResult().getZh_CN();
                break;
            case "zh_TW":
                list = preAosUrl.getResult().getZh_HK();
                break;
            default:
                list = preAosUrl.getResult().getEn_US();
                break;
        }
        // The loop does not stop at a match, so when an id appears twice the later entry's URL
        // wins.
        for(int k = 0; k < list.size(); k++) {
            if(id.equals(list.get(k).getId())) {
                aosUrl = list.get(k).getAosUrl();
            }
        }
        return aosUrl;
    }
    /**
     * An empty or null id returns at once, so no callback method is called for it.
     */
    public void requestAosUrl(final Context context, MenuUrl preAosUrl, final String id, final LeftMenuCallback callback) {
        if(TextUtils.isEmpty(id)) {
            return;
        }
        // The fetched config lives only in the callback's local variable and is not stored, so
        // every call that passes null fetches it again.
        if(preAosUrl == null) {
            ServerApi.getInstance().loadConstants(context, new CertCheckCallback() {
                @Override
                public void onResponse(String responseResult) {
                    MenuUrl preAosUrl = null;
                    String aosUrl = "";
                    try {
                        preAosUrl = JSON.parseObject(responseResult, MenuUrl.class);
                    }catch (Exception ex){
                        // A malformed response is reported as a failure, not as empty.
                        callback.onFailure();
                        return;
                    }
                    if(preAosUrl != null) {
                        Logger.debug(TAG, "MenuUrl:" + "success");
                        aosUrl = findAosUrl(context, preAosUrl, id);

                        if(!TextUtils.isEmpty(aosUrl)) {
                            callback.onSuccess(aosUrl);
                        }else{
                            callback.onEmpty();
                        }
                    }else{
                        callback.onEmpty();
                    }
                }
                @Override
                public void onError(Request request, Exception ex) {
                    callback.onFailure();
                }
                // 证书校验失败
                @Override
                public void onCertMatchFail(Exception ex) {
                    callback.onException(ex);
                }
                // 证书校验失败，证书不存在
                @Override
                public void onCertNonExist() {
                    callback.onFailure();
                }
                // 网络未连接
                @Override
                public void onNonConnectNet(Exception ex) {
                    callback.onFailure();
                }
            });
        }else{
            // With a config supplied, the lookup and the callback run on the caller's thread
            // before requestAosUrl returns.
            String aosUrl = findAosUrl(context, preAosUrl, id);

            if(!TextUtils.isEmpty(aosUrl)) {
                callback.onSuccess(aosUrl);
            }else{
                callback.onEmpty();
            }
        }
    }
}
