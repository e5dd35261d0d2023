/*
 * Shows the guide video page in a WebView, with a tap-to-reload message when the main page fails
 * to load. initListeners sets the title, picks the URL resource and an error text for the saved
 * language, configures the WebView and loads the page. VideoWebViewClient and onClick share two
 * flags. A main-frame error sets loadFailed and swaps the video layout for the message. Tapping
 * the message sets reloadPending, clears loadFailed and reloads, and onPageFinished swaps back
 * only if that reload did not fail. The toolbar hides in landscape, and the WebView is paused,
 * resumed and destroyed along with the fragment.
 */
package com.brilalix.com.branch;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.utils.LanguageUtil;
import com.belnoro.chat.ChatSDKManager;

public class IdvVideoFragment extends BaseFragment implements View.OnClickListener {
    private WebView webView;
    private FrameLayout contentLayout;
    private FrameLayout backButton;
    private LinearLayout toolbar;
    private FrameLayout videoLayout;
    private TextView tipsView;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Set by a main-frame error and cleared by a reload tap; while it is set, onPageFinished
     * leaves the error view showing.
     */
    private boolean loadFailed;
    /**
     * Set by a reload tap; onPageFinished uses it to restore the video layout once, then clears
     * it.
     */
    private boolean reloadPending;
    private String url;
    private String errorMessage;
    private String title;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        this.webView = (WebView) view.findViewById(R.id.wbVideo);
        this.backButton = (FrameLayout) view.findViewById(R.id.flBack);
        this.videoLayout = (FrameLayout) view.findViewById(R.id.fltVideo);
        this.contentLayout = (FrameLayout) view.findViewById(R.id.fltContent);
        this.tipsView = (TextView) view.findViewById(R.id.tvTips);
        this.progressBar = (ProgressBar) view.findViewById(R.id.pbWeb);
        this.toolbar = (LinearLayout) view.findViewById(R.id.layoutToolbar);
        this.titleView = (TextView) view.findViewById(R.id.tvTitle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_idv_video;
    }

    @Override
    public void initListeners() {

        ChatSDKManager.show();

        Bundle bundle = getArguments();
        if(bundle != null){
            this.title = bundle.getString("title");
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // Stays 65535 unless the language is en, zh_CN or zh_TW. The hash tests only pre-select a
        // branch, and equals decides.
        char languageIndex = 65535;
        String level = "prod";
        // level is fixed to "prod", so the prod URL resource is the one loaded.
        this.url = !"prod".equals(level) ? getResources().getString(R.string.idv_web_video_url) : getResources().getString(R.string.idv_web_video_prod_url);

        String language = LanguageUtil.getSavedLanguage(getContext());
        int hashCode = language.hashCode();
        if (hashCode != 3241) {
            if (hashCode != 115861276) {
                if (hashCode == 115861812 && language.equals("zh_TW")) {
                    languageIndex = 2;
                }
            } else if (language.equals("zh_CN")) {
                languageIndex = 1;
            }
        } else if (language.equals("en")) {
            languageIndex = 0;
        }
        // Only these three languages set errorMessage; any other leaves it null.
        if (languageIndex == 0) {
            this.errorMessage = "The network is unstable at the moment. " +
                    "Please click to reload.";
        } else if (languageIndex == 1) {
            this.errorMessage = "现时网络不稳定，请点击刷新。";
        } else if (languageIndex == 2) {
            this.errorMessage = "現時網絡不穩定，請點擊重新載入。";
        }
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // LOAD_NO_CACHE fetches the page from the network each time, so a reload does not reuse a
        // cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        WebViewClient webViewClient = new VideoWebViewClient();
        // Lets the system choose the orientation, so the screen can rotate; onConfigurationChanged
        // then shows or hides the toolbar.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        WebChromeClient webChromeClient = new VideoWebChromeClient();
        this.webView.setWebChromeClient(webChromeClient);
        this.webView.setWebViewClient(webViewClient);
        this.webView.loadUrl(this.url);
    }

    @Override
    public void initData() {
        this.backButton.setOnClickListener(this);
        this.tipsView.setOnClickListener(this);
    }

    @Override
    public boolean isFullScreen() {
        showGoHomeDialog();
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.flBack) {
            getMainActivity().goBackFragment(true);
        } else if (id == R.id.tvTips) {
            // reloadPending must be set before reload() so the finish of that reload restores the
            // video. Clearing loadFailed lets a successful reload pass the check in
            // onPageFinished.
            this.reloadPending = true;
            this.loadFailed = false;
            this.webView.reload();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation values other than portrait and landscape leave the toolbar as it is.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.toolbar.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pauses and frees the WebView before destroy, and nulls the field so the null checks in
        // onPause and onResume skip it afterwards.
        if (this.webView != null) {
            this.webView.onPause();
            this.webView.freeMemory();
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }
    }

    private class VideoWebViewClient extends WebViewClient {
        private VideoWebViewClient() {
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Sub-resource errors are ignored; only a failure of the page itself switches to the
            // error view.
            if (request.isForMainFrame()) {
                IdvVideoFragment.this.loadFailed = true;
                IdvVideoFragment.this.videoLayout.setVisibility(View.GONE);
                IdvVideoFragment.this.contentLayout.setVisibility(View.VISIBLE);
                IdvVideoFragment.this.tipsView.setText(IdvVideoFragment.this.errorMessage);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After a failed load the error view stays. A finish with no pending reload changes
            // nothing, because the first load never hid the video.
            if (!IdvVideoFragment.this.loadFailed) {
                if (IdvVideoFragment.this.reloadPending) {
                    IdvVideoFragment.this.contentLayout.setVisibility(View.GONE);
                    IdvVideoFragment.this.videoLayout.setVisibility(View.VISIBLE);
                    IdvVideoFragment.this.reloadPending = false;
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns the default decision when url is empty or a hit-test result exists.
            // Otherwise it returns true, so the WebView does not load that url.
            WebView.HitTestResult result = IdvVideoFragment.this.webView.getHitTestResult();
            if (TextUtils.isEmpty(url) || result != null) {
                return super.shouldOverrideUrlLoading(IdvVideoFragment.this.webView, url);
            }
            return true;
        }
    }

    private class VideoWebChromeClient extends WebChromeClient {
        private VideoWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides; any lower value shows it with that progress, so each new load
            // brings it back.
            if (newProgress == 100) {
                IdvVideoFragment.this.progressBar.setVisibility(View.GONE);
                return;
            }
            IdvVideoFragment.this.progressBar.setVisibility(View.VISIBLE);
            IdvVideoFragment.this.progressBar.setProgress(newProgress);
        }
    }
}
