/*
 * Drives a WebView that shows a dialog page and passes the page's button taps to native listeners.
 * Callers construct it, call init to compile the URL pattern every intercept callback matches
 * against, call config to apply settings and install the clients, then call loadUrlWithOneBtn or
 * loadUrlWithTwoBtn. These load methods store the dialog, the listeners and a page-finished hook
 * in fields, and the hook injects the text through a changeContentText JavaScript call. When the
 * page requests or navigates to a URL matching the pattern, handleButtonUrl picks a listener by a
 * marker in the URL, cancels the dialog and invokes it.
 */
package com.nortato.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BOCLFWebView {

    /**
     * Null until init runs; every client callback calls matcher on it.
     */
    private Pattern urlPattern;

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public void config() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(false);
        // JavaScript must be on for the changeContentText calls to run, which is why the lint
        // warning is suppressed.
        settings.setJavaScriptEnabled(true);


        settings.setUseWideViewPort(true);

        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);


        settings.setDefaultTextEncodingName("UTF-8");
        settings.setGeolocationEnabled(true);

        // The WebView keeps no form entries or passwords.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

        // Clients are installed last, so config must run before a load for the callbacks to fire.
        setupWebClients();
    }

    public BOCLFWebView(WebView webView) {
        this.webView = webView;
    }

    public BOCLFWebView init() {
        // The literal is compiled as a regex, so its dot matches any character; URLs are also
        // lowercased before matching.
        urlPattern = Pattern.compile("apps.callbackapps", Pattern.CASE_INSENSITIVE);
        return this;
    }

    private void setupWebClients() {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Null until a load method sets it. Runs on every finished page load, so the text
                // is injected again after a reload.
                if (loadFinishedUrl != null) {
                    loadFinishedUrl.loadPageFinish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // On API 21 and above only this overload acts. The string overload below acts only
                // on 16 to 20, so each request is handled once. It runs on a WebView background
                // thread, so the listeners are posted to the UI thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();
                    Matcher matcher = urlPattern.matcher(url.toLowerCase());
                    if (matcher.find()) {
                        view.post(() -> handleButtonUrl(url));
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Matcher matcher = urlPattern.matcher(url.toLowerCase());
                    if (matcher.find()) {
                        handleButtonUrl(url);
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from navigating to the callback URL, so the
                // dialog page stays shown; other URLs get the default handling.
                Matcher matcher = urlPattern.matcher(url.toLowerCase());
                if (matcher.find()) {
                    handleButtonUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards the page's JavaScript console output to the log.
                BOCLFLogUtil.d("BOCLFWebView", "message: " + consoleMessage.message() + "\n" + "\n" +
                        "lineNumber: " + consoleMessage.lineNumber() + "\n" + "\n" +
                        "sourceId: " + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                BOCLFLogUtil.d("BOCLFWebView", "WebView--progress1:" + newProgress);
            }
        });
    }

    /**
     * call back from html page
     */
    private void handleButtonUrl(String url) {
        // Markers are tested in order confirm, left, right, and the first substring hit wins; a
        // URL with "leftBtnClick" runs leftListener. A null listener returns before the dialog is
        // cancelled, leaving it open; otherwise the dialog is cancelled before the listener runs.
        if (url.contains("confirmBtnClick")) {
            if (confirmListener == null) return;
            if (dialog != null)
                dialog.cancel();
            confirmListener.onClick();

        } else if (url.contains("leftBtnClick")) {
            if (leftListener == null) return;
            if (dialog != null) {
                dialog.cancel();
            }
            leftListener.onClick();
        } else if (url.contains("rightBtnClick")) {
            if (rightListener == null) return;
            if (dialog != null) {
                dialog.cancel();
            }
            rightListener.onClick();
        }
    }

    /**
     * Set only by the load methods: confirm by the one-button load, left and right by the
     * two-button load. Neither load clears the listeners the other sets.
     */
    private BOCLFDialogUtils.OnClickListener confirmListener;
    private BOCLFDialogUtils.OnClickListener leftListener;
    private BOCLFDialogUtils.OnClickListener rightListener;

    /**
     * Hook that onPageFinished runs, holding the text the current load should inject.
     */
    interface LoadFinishedUrl {
        void loadPageFinish();
    }

    private LoadFinishedUrl loadFinishedUrl;

    /**
     * The dialog that is cancelled when a button callback is handled.
     */
    private androidx.appcompat.app.AlertDialog dialog;

    public void loadUrlWithOneBtn(androidx.appcompat.app.AlertDialog dialog, String url, final String content, final String btn,
                                  BOCLFDialogUtils.OnClickListener listener) {

        // Injection waits for onPageFinished so the JavaScript call runs against the loaded page.
        loadFinishedUrl = new LoadFinishedUrl() {
            @Override
            public void loadPageFinish() {
                setTextWithOneBtn(content, btn);
            }
        };
        this.dialog = dialog;
        this.confirmListener = listener;
        // loadUrl returns before the page loads, but the fields are already set when the callbacks
        // fire.
        webView.loadUrl(url);
    }

    public void loadUrlWithTwoBtn(androidx.appcompat.app.AlertDialog dialog, String url, final String content, final String leftBtn,
                                  final String rightBtn, BOCLFDialogUtils.OnClickListener leftListener,
                                  BOCLFDialogUtils.OnClickListener rightListener) {

        loadFinishedUrl = new LoadFinishedUrl() {
            @Override
            public void loadPageFinish() {
                setTextWithTwoBtn(content, leftBtn, rightBtn);
            }
        };
        this.dialog = dialog;
        this.leftListener = leftListener;
        this.rightListener = rightListener;
        webView.loadUrl(url);
    }

    // Escapes text so it stays inside a single-quoted JavaScript string literal.
    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes later replacements add are not doubled
        // again; "it's" becomes "it\'s". A null argument returns null, which string concatenation
        // turns into the text null in the script.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void setTextWithOneBtn(String content, String btn) {
        // Content "Hi" and btn "OK" give javascript:changeContentText('Hi','OK').
        String callJs = "javascript:changeContentText('" + escapeJs(content) + "','" + escapeJs(btn) + "')";
        // evaluateJavascript exists from API 19; older versions run the javascript: URL through
        // loadUrl instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(callJs, null);
        } else {
            webView.loadUrl(callJs);
        }
    }

    public void setTextWithTwoBtn(String content, String leftBtn, String rightBtn) {
        // Same page function as the one-button case, called with three arguments instead of two.
        String callJs = "javascript:changeContentText('" + escapeJs(content) + "','" + escapeJs(leftBtn) + "','"
                + escapeJs(rightBtn) + "')";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(callJs, null);
        } else {
            webView.loadUrl(callJs);
        }
    }
}
