/*
 * Shows a local HTML page in the saved app language saying that the ID was not found. initView
 * binds the WebView and joins it to a NotFoundIdAction through a WebViewManager named
 * "NOTFOUNDID". It applies that manager's callback pattern and settings, then loads the page.
 * onCloseClicked leaves the screen through goBack.
 */
package com.brilalix.com.branch;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brilalix.com.R;
import com.brilalix.com.action.NotFoundIdAction;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.widget.WebViewManager;

public class NotFoundIdFragment extends BaseFragment {
    private WebViewManager webViewController;
    private NotFoundIdAction action;
    private WebView webView;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        this.webView = (WebView) view.findViewById(R.id.wvNotFoundId);
        this.action = new NotFoundIdAction(this);
        this.webViewController = new WebViewManager(getMainActivity(), this, this.webView, this.action, "NOTFOUNDID");
        // The callback pattern and settings are set up before loadErrorPage, so the page loads
        // with them in place.
        this.webViewController.setupCallbackPattern().initWebSettings();
        loadErrorPage();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_notfoundid;
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initData() {
    }

    @Override
    public boolean isFullScreen() {
        showGoHomeDialog();
        return true;
    }

    /**
     * zh_CN loads the zhs page and zh_TW the zht page. en and any other language load the en page,
     * because pageIndex 2 and 65535 both reach the last branch.
     */
    public void loadErrorPage() {
        char pageIndex;
        String language = LanguageUtil.getSavedLanguage(getContext());
        switch (language.hashCode()) {
            case 3241:
                if (language.equals("en")) {
                    pageIndex = 2;
                    break;
                }
                pageIndex = 65535;
                break;
            case 115861276:
                if (language.equals("zh_CN")) {
                    pageIndex = 0;
                    break;
                }
                pageIndex = 65535;
                break;
            case 115861812:
                if (language.equals("zh_TW")) {
                    pageIndex = 1;
                    break;
                }
                pageIndex = 65535;
                break;
            default:
                pageIndex = 65535;
                break;
        }
        if (pageIndex == 0) {
            this.webView.loadUrl("file:///android_asset/html/menu_id_not_found_zhs.html");
        } else if (pageIndex == 1) {
            this.webView.loadUrl("file:///android_asset/html/menu_id_not_found_zht.html");
        } else {
            this.webView.loadUrl("file:///android_asset/html/menu_id_not_found_en.html");
        }
    }

    public void onCloseClicked() {
        goBack();
    }

    public void goBack() {
        getMainActivity().goBackFragment(true);
    }
}
