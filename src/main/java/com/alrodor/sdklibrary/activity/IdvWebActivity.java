/*
 * Shows a tutorial web page in a WebView and lets the user retry it after a failed load. initData
 * reads the IdvRequestData passed under "PARAMS", configures the WebView, and picks one of two
 * chrome clients according to GlobalConfig.isMp4Link. When the main frame fails, the view client
 * swaps videoFrame for the error tip in contentFrame. Tapping the tip reloads the page and swaps
 * back once it finishes without error. A fullscreen video is hosted inside videoFrame and drives
 * orientation, and onConfigurationChanged answers by hiding the header or toggling the fullscreen
 * flags.
 */
package com.alrodor.sdklibrary.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrodor.sdklibrary.R;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.analytics.GaEventRecorder;
import com.alrodor.sdklibrary.util.GlobalConfig;

/**
 * Hosts the web page whose URL is in GlobalConfig.tutorialVideoUrl. videoFrame holds the page (and any
 * fullscreen video), and contentFrame holds the error tip that the user taps to reload.
 */
public class IdvWebActivity extends IdvBaseActivity implements View.OnClickListener {

    private WebView webView;
    private FrameLayout videoFrame;
    private FrameLayout contentFrame;
    private TextView tipsView;

    private RelativeLayout closeView;
    private ProgressBar progressBar;
    private RelativeLayout headLayout;

    /**
     * Set on a main-frame error and cleared when the tip is tapped; onPageFinished uses it to tell
     * a failed retry from a good one.
     */
    private boolean loadFailed;
    /**
     * True from a tip tap until a reload finishes without error, so the frames are swapped back
     * only after a retry and never on the first load.
     */
    private boolean reloadPending;
    /**
     * Language code from the request data, read on each main-frame error to choose the tip text.
     */
    private String language;
    private IdvRequestData requestData;

    private GaEventRecorder eventRecorder;

    @Override
    public void bindViews() {
        webView = findViewById(R.id.wbVideo);
        closeView = findViewById(R.id.rltClose);
        videoFrame = findViewById(R.id.fltVideo);
        contentFrame = findViewById(R.id.fltContent);
        tipsView = findViewById(R.id.tvTips);
        progressBar = findViewById(R.id.pbWeb);
        headLayout = findViewById(R.id.rltHead);
    }

    @Override
    public void bindListeners() {
        closeView.setOnClickListener(this);
        tipsView.setOnClickListener(this);
    }


    @Override
    public void initData() {

        // The request data is expected under the "PARAMS" key, the same key IdvFlowLauncher uses
        // when it starts activities.
        IdvRequestData data = (IdvRequestData) getIntent().getExtras().getSerializable("PARAMS");
        this.requestData = data;
        eventRecorder = new GaEventRecorder(data);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // LOAD_NO_CACHE loads from the network instead of the cache, so a retry after an error
        // goes back to the server.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        final IdvWebViewClient webViewClient = new IdvWebViewClient();
        WebChromeClient chromeClient;
        // With an mp4 link the page may rotate freely and only shows progress. Otherwise the page
        // is pinned to portrait, and the chrome client switches to landscape only while a
        // fullscreen custom view is shown.
        if (GlobalConfig.isMp4Link) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            chromeClient = new IdvProgressChromeClient();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            chromeClient = new IdvCustomViewChromeClient();
        }
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(GlobalConfig.tutorialVideoUrl);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rltClose) {
            finish();
        } else if (id == R.id.tvTips) {
            // The flags are set before the reload so that its onPageFinished sees a pending retry
            // with no failure, unless a main-frame error arrives first. Example: after a tap the
            // page fails again, onReceivedError sets loadFailed, onPageFinished skips the swap,
            // and reloadPending stays true for the next tap.
            reloadPending = true;
            loadFailed = false;
            webView.reload();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With an mp4 link landscape hides the header. Otherwise fullscreen is toggled by window
        // flags, clearing the opposite flag first so the two never coexist.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (GlobalConfig.isMp4Link) {
                    headLayout.setVisibility(View.VISIBLE);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }


                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if (GlobalConfig.isMp4Link) {
                    headLayout.setVisibility(View.GONE);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idv_web);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is paused, emptied and destroyed after the activity's own teardown, and
            // the field is nulled so the lifecycle null checks skip it.
            webView.onPause();
            webView.freeMemory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }


    private class IdvWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            // Swallow non-empty navigations that have no hit test result
            if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                return true;
            }
            // Any other URL, including an empty one, goes to the superclass, which leaves the
            // loading to the WebView.
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only a retry started from the tip swaps back to the page. loadFailed is checked as
            // well because onPageFinished also fires for a page whose main frame errored.
            if (!loadFailed && reloadPending) {
                    contentFrame.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.VISIBLE);
                    reloadPending = false;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors for subresources such as images or scripts are ignored; only a failed main
            // document replaces the page with the tip.
            if (request.isForMainFrame()) {
                loadFailed = true;
                videoFrame.setVisibility(View.GONE);
                contentFrame.setVisibility(View.VISIBLE);

                language = requestData.getLanguage();
                // Any code other than "T" or "S", for example "E", falls through to the English
                // message.
                if (language.equals("T")) {
                    tipsView.setText(GlobalConfig.messageTraditional);
                } else if (language.equals("S")) {
                    tipsView.setText(GlobalConfig.messageSimplified);
                } else {
                    tipsView.setText(GlobalConfig.messageEnglish);
                }
            }


        }
    }


    /**
     * Used for mp4 links: it only reports load progress and does no fullscreen handling.
     */
    private class IdvProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden, and any lower value, such as 40, shows the bar at that
            // value; the custom-view client repeats this logic.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }
    }

    /**
     * Used for non-mp4 pages: shows the page's fullscreen view inside videoFrame in landscape, and
     * restores the portrait page when that view is hidden.
     */
    private class IdvCustomViewChromeClient extends WebChromeClient {

        /**
         * Callback of the custom view being shown; customView is non-null exactly while one is
         * displayed.
         */
        private WebChromeClient.CustomViewCallback callback;
        private View customView;

        @Override
        public void onHideCustomView() {
            // The page and header are restored even when no custom view is showing, so an
            // unmatched hide call still leaves the normal page visible.
            webView.setVisibility(View.VISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            videoFrame.removeView(customView);
            // The WebView is told the view is gone before the field is cleared and the orientation
            // returns to portrait.
            callback.onCustomViewHidden();
            customView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onHideCustomView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only one custom view is shown at a time: a second request is declined at once
            // through its own callback, and the current view stays.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            videoFrame.addView(customView);
            this.callback = callback;
            // Hiding the page and header leaves the custom view filling videoFrame; when
            // onConfigurationChanged receives the landscape change, it sets FLAG_FULLSCREEN.
            webView.setVisibility(View.GONE);
            headLayout.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

}
