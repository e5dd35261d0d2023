/*
 * Shows a chat link in a WebView and lets the loaded page talk back to the chat through a
 * JavaScript bridge named "Android". parseIntent finds the WebView and builds the URL from the
 * "link" extra, and initToolbar then loads it, keeps each http/https navigation inside the same
 * view and sets up the WebView settings. setBridgeFor attaches the bridge only for pages on the
 * chat server host. Bridge calls report form state to GlobalManager, store values per message id
 * through WebCookieStore, and may set an activity result and finish; formOnHold makes leaving with
 * back release a form the page opened.
 */
package com.belnoro.chat.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnoro.chat.R;
import com.belnoro.chat.base.mvp.BaseActivity;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.chat.util.WebCookieStore;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.SPUtils;

import okhttp3.HttpUrl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkWebActivity extends BaseActivity implements View.OnClickListener {
    private String url = null;
    private WebView webView;
    /**
     * Message id from the "MsgId" extra; it is the key under which saveValue writes and getJson
     * reads the page's stored values.
     */
    private String msgId = "";
    /**
     * Set only by the page's "open" form event; while true, onBackPressed tells GlobalManager to
     * "unhold" before finishing.
     */
    private boolean formOnHold = false;
    /**
     * Values the page saved in this activity instance; each saveValue writes the whole map again
     * under msgId.
     */
    private HashMap<String, String> savedValues = new HashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.chat_activty_link_web;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // parseIntent must run first: it assigns webView and url, which initToolbar uses right
        // away, so the other order would hit a null webView.
        parseIntent();
        initToolbar();
    }

    @Override
    public void onBackPressed() {
        // Only a form the page reported as opened is released here, so plain back navigation sends
        // nothing to GlobalManager.
        if (formOnHold) {
            GlobalManager.getInstance().handleForm("\u7528\u6237\u53d6\u6d88\u4e86\u63d0\u4ea4\u6309\u63ed\u8868\u5355", "unhold");
            formOnHold = false;
        }
        finish();
    }

    private void initToolbar() {

        Logger.getInstance().info(LinkWebActivity.class, "setting:" + url);

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.getInstance().info(LinkWebActivity.class, "shouldOverrideUrlLoading:" + url);
                if (url != null && (url.regionMatches(true, 0, "http://", 0, 7)
                        || url.regionMatches(true, 0, "https://", 0, 8))) {
                    setBridgeFor(url);
                    webView.loadUrl(url);
                }
                return true;
            }
        });

        final WebSettings settings = webView.getSettings();
        // Decides the bridge for the starting URL from parseIntent.
        setBridgeFor(url);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSavePassword(false);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Replaces the LOAD_NO_CACHE set above: online pages use normal caching, offline ones take
        // a cached copy first.
        settings.setCacheMode(NetWorkUtils.isNetworkConnected(webView.getContext()) ?
                WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Gives the page about to load at url the "Android" bridge only when it is one of the chat's own
     * pages, on the chat server's host; a page of any other host loads without it.
     */
    private void setBridgeFor(String url) {
        // HttpUrl.parse gives null for a string it cannot read as an http or https URL, which
        // sends it to the removal branch.
        HttpUrl page = HttpUrl.parse(url);
        if (page != null && page.host().equalsIgnoreCase(ChatUtil.getServerHost())) {
            webView.addJavascriptInterface(new LinkWebActivity.JsBridge(), "Android");
        } else {
            webView.removeJavascriptInterface("Android");
        }
    }

    /**
     * 解析传递过来的数据的
     */
    private void parseIntent() {
        Intent intent = getIntent();
        webView = (WebView) findViewById(R.id.activity_webview_link);
        msgId = intent.getStringExtra("MsgId");
        String link = intent.getStringExtra("link");

        // The "link" extra is either a JSON object or a bare URL; when parsing fails ret stays
        // null and the raw string becomes the URL.
        JSONObject ret = null;
        try {
            ret = new JSONObject(link);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        if (ret != null) {
            if (ret.has("resource")) {
                this.url = ret.optString("resource");
            } else {
                this.url = "";
            }

            // Any "loan" key appends the user, room and agent ids with "?", e.g. resource
            // "host/form" becomes "host/form?userId=...&sessionId=...&agent=...".
            if (ret.has("loan")) {
                this.url = this.url + "?userId=" + App.mUser.its + "&sessionId=" +
                        ChatConstant.ROOM_ID + "&agent=" + ChatConstant.AGENT_ID;
            }
        } else {
            this.url = link;
        }

        if (!this.url.startsWith("http") && !this.url.startsWith("https")) {
            this.url = "http://" + this.url;
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            this.webView.destroy();
        }
    }

    protected void onPause() {
        super.onPause();
        this.webView.onPause();
    }

    protected void onResume() {
        // Marks the chat page as current before the superclass resume runs.
        ChatConstant.sCurrentPageId = "ocsappchat";
        super.onResume();
        this.webView.onResume();
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Its public methods are called by page JavaScript through the "Android" name, which Android
     * runs on a WebView background thread rather than the main thread.
     */
    private class JsBridge {

        private JsBridge() {
        }

        @JavascriptInterface
        public void formResult(final String type) {

            Logger.getInstance().info(LinkWebActivity.class, "=====result:" + type);
            // "submit" and "cancel" both release the hold and fall through to finish; "open" marks
            // the hold and keeps the page; any other type is ignored.
            if (AppUtil.isEqual(type, "submit")) {
                GlobalManager.getInstance().handleForm(App.getAppCtx().
                        getResources().getString(R.string.chat_user_submit_form), "unhold");
                JSONObject json = new JSONObject();
                try {
                    json.put("resource", LinkWebActivity.this.url
                            + (LinkWebActivity.this.url.contains("?") ? "&" : "?")
                            + "sessionID=" + ChatConstant.ROOM_ID);
                    json.put("desc", App.getAppCtx().getResources().getString(R.string.chat_link_mortgage_msg));
                    json.put("type", "loan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                // The result carries type 1 and the JSON as "ret" for whoever started this
                // activity for a result.
                intent.putExtra("type", 1);
                intent.putExtra("ret", json.toString());
                setResult(RESULT_OK, intent);
            } else if (AppUtil.isEqual(type, "cancel")) {
                GlobalManager.getInstance().handleForm(App.getAppCtx().getResources().
                        getString(R.string.chat_user_cancel_form), "unhold");
            } else if (AppUtil.isEqual(type, "open")) {
                LinkWebActivity.this.formOnHold = true;
                GlobalManager.getInstance().handleForm(App.getAppCtx().getResources().
                        getString(R.string.chat_user_open_form), "hold");
                return;
            } else {
                return;
            }
            LinkWebActivity.this.finish();
        }

        @JavascriptInterface
        public String getPhoneNumberTurnToDial() {
            return "";
        }

        @JavascriptInterface
        public void getBusinessType(final String businessType) {
        }

        @JavascriptInterface
        public void nativeJsEvent(final String args) {
            Logger.getInstance().info(LinkWebActivity.class, "nativeJsEvent:" + args);
            // Every argument ends the session: the room id is cleared, agents are reset and the
            // page closes. Only "never" with a "login" status also stores "never" under "evalute_"
            // plus the user's its value.
            if (AppUtil.isEqual(args, "submit")) {
            } else if (AppUtil.isEqual(args, "never")) {
                if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
                    SPUtils.putString("evalute_" + App.mUser.its, "never");
                }
            } else if (AppUtil.isEqual(args, "skip")) {
            }
            ChatConstant.ROOM_ID = "";
            AppUtil.resetAgents();
            LinkWebActivity.this.finish();
        }

        @JavascriptInterface
        public void saveValue(final String key, final String val) {
            // The map is updated in memory first, then the whole map is written for this msgId.
            LinkWebActivity.this.savedValues.put(key, val);
            WebCookieStore.writeMap(LinkWebActivity.this, LinkWebActivity.this.msgId,
                    LinkWebActivity.this.savedValues);
        }

        @JavascriptInterface
        public String getJson() {
            // Reads what earlier saveValue calls stored for this msgId; when nothing comes back
            // the page gets "{}".
            final Map<String, String> map =
                    WebCookieStore.readMap(LinkWebActivity.this, LinkWebActivity.this.msgId);
            if (map == null) {
                return new JSONObject().toString();
            }
            for (final Map.Entry<String, String> objectEntry : map.entrySet()) {
            }

            JSONObject json = new JSONObject(map);
            return json.toString();
        }

        @JavascriptInterface
        public void sendId(final String args) {
            // The page's argument goes on to GlobalManager unchanged.
            GlobalManager.getInstance().sendAssistMessage(args);
        }

        @JavascriptInterface
        public void closeWebPage() {
            LinkWebActivity.this.finish();
        }

    }
}
