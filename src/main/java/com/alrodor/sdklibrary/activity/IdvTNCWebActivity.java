/*
 * Shows a terms page in an in-app WebView, with a close button that finishes the activity.
 * initData reads the request data and a "type" extra, then looks up the page URL in the
 * IDVConfig.json asset by type and language. bindListeners configures the WebView and loads that
 * URL, so it relies on initData having run first. The lifecycle overrides pass pause and resume on
 * to the WebView and tear it down on destroy.
 */
package com.alrodor.sdklibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.alrodor.sdklibrary.R;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.util.AssetUtils;

/**
 * IdvTNCWebActivity
 *
 * webview顯示畫面
 */
public class IdvTNCWebActivity extends IdvBaseActivity implements View.OnClickListener {
    private IdvRequestData requestData;
    private RelativeLayout closeLayout;
    private String tncUrl;
    private String type;
    private WebView webView;

    @Override
    public void bindViews() {
        webView = findViewById(R.id.wbVideo);
        closeLayout = findViewById(R.id.rltClose);
        closeLayout.setOnClickListener(this);
    }

    @Override
    public void bindListeners() {
        WebSettings settings = webView.getSettings();
        // JavaScript is on; the overview mode and wide viewport settings fit the page to the
        // screen width, pinch zoom works without on-screen zoom buttons, and LOAD_NO_CACHE fetches
        // the page fresh each time.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(tncUrl);
    }

    @Override
    public void initData() {
        requestData = (IdvRequestData) getIntent().getExtras().getSerializable("PARAMS");
        // The "type" extra must be present, since equals is called on it directly below.
        type = getIntent().getExtras().getString("type");
        JSONObject idvConfig = JSONObject.parseObject(AssetUtils.readAssetAsString("IDVConfig.json", getApplicationContext()));
        // Type "0" selects the tcLinkOne keys and any other type selects the tcLink keys; language
        // "T" or "S" picks the matching suffix, and anything else, including null, falls back to
        // E. Example: type "0" with language "S" reads "tcLinkOneS", and type "1" with language
        // null reads "tcLinkE".
        tncUrl = idvConfig.getString((type.equals("0") ? "T".equals(requestData.getLanguage()) ? "tcLinkOneT" : "S".equals(requestData.getLanguage()) ? "tcLinkOneS" : "tcLinkOneE" : "T".equals(requestData.getLanguage()) ? "tcLinkT" : "S".equals(requestData.getLanguage()) ? "tcLinkS" : "tcLinkE"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rltClose) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idv_tnc_web);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After teardown the field is set to null so that later onPause or onResume calls skip the
        // destroyed WebView.
        if (webView != null) {
            webView.onPause();
            webView.freeMemory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
}
