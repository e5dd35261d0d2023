/*
 * Shows one market review article. It resolves a MarketReviewHasVideoConfig from the arguments or
 * the cache, fills the title, remark, date and PDF rows from it, and renders its HTML body in a
 * WebView whose images are rescaled after each load. The article category picks three disclaimer
 * pages, and taps on the disclaimer text open them in a web overlay dialog. PDF and share taps
 * post a session refresh event before acting, and a PDF link opens in an external browser after a
 * confirm dialog. If the page was opened by id and left with back, or the user confirmed going
 * home, onDestroy clears the cache.
 */
package com.brilalix.com.marketreview.detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.enums.ShareType;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoConfig;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.marketreview.disclaimer.DisclaimerClickListener;
import com.brilalix.com.marketreview.disclaimer.DisclaimerHelper;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.ShareUtil;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MarketReviewArticleFragment extends BaseFragment implements View.OnClickListener, DisclaimerClickListener {
    /**
     * Set only when back is tapped on a page opened by id, and read by onDestroy to decide whether
     * to clear the cache.
     */
    private boolean shouldRefresh;
    private ImageView backButton;
    private TextView titleText;
    private TextView pdfButton;
    private TextView subTitleView;
    private TextView dateView;
    private TextView disclaimerView;
    private WebView webView;
    private ImageView shareButton;
    /**
     * titles and colors are parallel lists: titles[i] is drawn in colors[i], with red on positions
     * 1, 3 and 5.
     */
    private ArrayList<String> titles;
    private ArrayList<Integer> colors;
    /**
     * passedConfig is what the arguments carried, while config is what the page shows; an id
     * lookup overrides the passed one.
     */
    MarketReviewHasVideoConfig passedConfig;
    MarketReviewHasVideoConfig config;
    /**
     * Non-null only when the arguments hold "id". It decides between a cache lookup, refresh
     * events and clearing the cache on back.
     */
    private String articleId;
    private AppCompatTextView titleView;
    private RelativeLayout pdfLayout;
    /**
     * Once a config is bound this is never null, because a missing link becomes "". It is passed
     * to openExternalUrl unchanged.
     */
    private String pdfLink;
    /**
     * Three disclaimer addresses, in the order main page, important warning, declaration.
     * initListeners fills them per category.
     */
    private List<String> urls;
    private androidx.appcompat.app.AlertDialog dialog;

    /**
     * Runs scaleImages when each load finishes, so the script sees the img elements of the loaded
     * page.
     */
    private class ArticleWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            scaleImages();
        }
    }

    /**
     * Builds six localized segments with matching colors and passes them to DisclaimerHelper with
     * this fragment as the click listener. It replaces titles, colors and urls with new lists, so
     * urls must be filled after this runs, as initListeners does.
     */
    private void setupDisclaimer() {
        titles = new ArrayList<>();
        colors = new ArrayList<>();
        urls = new ArrayList<>();

        titles.add(LanguageUtil.getLocalizedString(getContext(), R.string.please_read));
        titles.add(LanguageUtil.getLocalizedString(getContext(), R.string.risk_disclosure));
        titles.add(LanguageUtil.getLocalizedString(getContext(), R.string.point));
        titles.add(LanguageUtil.getLocalizedString(getContext(), R.string.important_notice));
        titles.add(LanguageUtil.getLocalizedString(getContext(), R.string.and));
        titles.add(LanguageUtil.getLocalizedString(getContext(), R.string.disclaimer));
        colors.add(R.color.text_normal);
        colors.add(R.color.colorRed);
        colors.add(R.color.text_normal);
        colors.add(R.color.colorRed);
        colors.add(R.color.text_normal);
        colors.add(R.color.colorRed);
        DisclaimerHelper.bindDisclaimer(getContext(), disclaimerView, titles, colors, this);
    }

    /**
     * Loads a javascript: URL that limits every img to the page width with auto height, which
     * keeps the aspect ratio. This only works with JavaScript enabled in initView, and it acts on
     * the page currently loaded.
     */
    private void scaleImages() {
        webView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "var img = objs[i];   " +
                "    img.style.maxWidth = '100%'; img.style.height = 'auto';  " +
                "}" +
                "})()");
    }

    /**
     * Makes the left menu usable again and removes this page, showing the one below.
     */
    private void closeFragment() {
        setLeftMenuVisible(true);
        getMainActivity().goBackFragment(true);
    }

    @Override
    public void onDisclaimerClick(int linkIndex) {
        Bundle bundle = new Bundle();
        // Integer halving maps indices 1, 3 and 5 to urls 0, 1 and 2. With fewer than
        // linkIndex / 2 + 1 entries the tap does nothing; urls is empty when the category matched
        // no branch.
        if (linkIndex / 2 >= urls.size()) {
            return;
        }
        // The overlay dialog reads the chosen address from the "url" key.
        bundle.putString("url", urls.get(linkIndex / 2));
        DialogUtils.showWebOverlayDialog(this, bundle).show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Binds every view that initListeners, initData and onClick later use.
        backButton = view.findViewById(R.id.ivBack);
        titleView = view.findViewById(R.id.tvTitle);
        shareButton = view.findViewById(R.id.ivShare);
        titleText = view.findViewById(R.id.tvForeignChangeTitle);
        pdfButton = view.findViewById(R.id.tvForeignChangePDF);
        subTitleView = view.findViewById(R.id.tvForeignChangeSubTitle);
        dateView = view.findViewById(R.id.tvForeignChangeDate);
        webView = view.findViewById(R.id.webView);
        pdfLayout = view.findViewById(R.id.rltDownLoadPDF);
        disclaimerView = view.findViewById(R.id.tvDisclaimer);

        titleView.setText(R.string.market_review);
        // scaleImages needs JavaScript enabled for its injected script to run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Compatibility mode lets passive http content such as images load inside https pages,
        // while http scripts stay blocked.
        // The call exists from API 21, and this check applies it only above 21.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Lets the article's remote images load over the network.
        webView.getSettings().setBlockNetworkImage(false);

        webView.setWebViewClient(new ArticleWebViewClient());
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dynamic_article;
    }

    @Override
    public void initListeners() {
        // Reads the config and optional id. With no arguments both stay null, and setup stops at
        // the config check below.
        Bundle bundle = getArguments();
        if (bundle != null) {
            passedConfig = (MarketReviewHasVideoConfig) bundle.getSerializable("market_dynamics_key");
            articleId = bundle.getString("id");
        }
        if (passedConfig != null) {
            config = passedConfig;
        }
        // An id wins over a passed config. config takes whatever the cache lookup returns, so a
        // null result ends setup below.
        if (articleId != null) {
            config = MarketReviewCache.getInstance().findConfigById(getContext(), articleId);
        }
        // Without a config nothing is bound: the disclaimer lists stay unset and the views keep
        // their layout defaults.
        if (config == null) {
            return;
        }

        setupDisclaimer();
        urls.clear();

        // Categories match ignoring case, so "STOCKS" picks the stock pages. Each branch adds
        // three localized paths on the same host, in the order onDisclaimerClick expects. An
        // unmatched category leaves urls empty.
        if ("house_view_weekly".equalsIgnoreCase(config.getCategory()) || "house_view_daily".equalsIgnoreCase(config.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.oversea_article_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.oversea_article_important_warning_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.oversea_article_declare_url));
        } else if ("fx_weekly".equalsIgnoreCase(config.getCategory()) || "fx_daily".equalsIgnoreCase(config.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_8_article_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_8_article_important_warning_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_8_article_declare_url));
        } else if ("Stocks".equalsIgnoreCase(config.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.stock_listview_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.stock_important_warning_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.stock_declare_url));
        } else if ("Warrants".equalsIgnoreCase(config.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.argument_listview_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.argument_important_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.argument_declare_url));
        } else if ("Funds".equalsIgnoreCase(config.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fund_listview_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fund_important_warning_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fund_declare_url));
        }

        pdfButton.setVisibility(TextUtils.isEmpty(config.getPdfLink()) ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the icon's space in the layout. The icon hides only
        // when both the share text and the share url are empty.
        shareButton.setVisibility(TextUtils.isEmpty(config.getShareText()) && TextUtils.isEmpty(config.getShareUrl()) ? View.INVISIBLE : View.VISIBLE);

        if (TextUtils.isEmpty(config.getTemplateTitle())) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            // Html.fromHtml renders markup in the title, so tags become styling instead of literal
            // text.
            titleText.setText(Html.fromHtml(config.getTemplateTitle()));
        }

        // The row shows if there is a link or a date, so a dated article without a PDF still shows
        // its date while the PDF button stays hidden.
        pdfLayout.setVisibility(TextUtils.isEmpty(config.getPdfLink()) && TextUtils.isEmpty(config.getSortingDate()) ? View.GONE : View.VISIBLE);

        if (TextUtils.isEmpty(config.getPdfRemark())) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            // The remark is rendered from HTML, like the title.
            subTitleView.setText(Html.fromHtml(config.getPdfRemark()));
        }
        if (TextUtils.isEmpty(config.getSortingDate())) {
            dateView.setVisibility(View.GONE);
        } else {
            dateView.setVisibility(View.VISIBLE);
            // Keeps the first ten characters and turns dashes into slashes, so "yyyy-MM-ddTHH:mm"
            // becomes "yyyy/MM/dd". The date must therefore be at least ten characters long.
            dateView.setText(config.getSortingDate().substring(0,10).replace("-","/"));
        }

        if (TextUtils.isEmpty(config.getFullDescText())) {
            webView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.VISIBLE);
            // With this base URL, relative links and images in the HTML resolve against the
            // override domain. The history URL stays null.
            webView.loadDataWithBaseURL("https://" + AppConstants.domainOverride, config.getFullDescText(), "text/html", "utf-8", null);
        }

        pdfLink = TextUtils.isEmpty(config.getPdfLink()) ? "" : config.getPdfLink();
        // Reports a page view with fixed labels each time a config is bound.
        AppUtils.getInstance().reportPage("MBA", "COMMENTARY", "MarketArticleDetailPage");

        // When the main activity reports a running button action, the matching finish event is
        // posted once the page is bound.
        if (getMainActivity().isButtonActionRunning()) {
            EventBus.getInstance().post(new EventMessage("key_call_button_action_finish_js", ""));
        }
    }

    @Override
    public void initData() {
        // Depends on initView having bound these views. Disclaimer taps are wired by
        // setupDisclaimer, not here.
        pdfButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public boolean isFullScreen() {
        // Pages opened without an id post the refresh event first. Every call then shows the
        // go-home confirm dialog and reports true.
        if (articleId == null) {
            EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
        }
        showGoHomeConfirmDialog();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvForeignChangePDF:
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                openExternalUrl(pdfLink);
                break;
            case R.id.tvDisclaimer:
                Bundle bundle = new Bundle();
                // Opens the first disclaimer address, which is the category's main page.
                bundle.putString("url", urls.get(0));
                DialogUtils.showWebOverlayDialog(this, bundle).show();
                break;
            case R.id.ivBack:
                // A page opened without an id posts the refresh event now. A page opened by id
                // sets shouldRefresh instead, so onDestroy clears the cache.
                if (articleId == null) {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                } else {
                    shouldRefresh = true;
                }
                closeFragment();
                break;
            case R.id.ivShare:
                // config is null when initListeners returned early, and then the share tap does
                // nothing.
                if (config == null) {
                    break;
                }
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                // Blank parts become empty strings but the newline always stays, so text "A" with
                // no url gives "A\n".
                final String shareContent = (TextUtils.isEmpty(config.getShareText()) ? "" : config.getShareText()) + "\n"
                        + (TextUtils.isEmpty(config.getShareUrl()) ? "" : config.getShareUrl());
                // The four callbacks share the same text through a package-targeted launcher with
                // two labels, the main activity's share API, a launcher with one label and the
                // system chooser. Each one posts the refresh event first.
                Dialog dialog = DialogUtils.showShareDialog(getContext(), new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                        String[] labels = new String[]{
                                getContext().getString(R.string.whatsapp_share_label_1),
                                getContext().getString(R.string.whatsapp_share_label_2)
                        };
                        ShareUtil.launchShareTargets(getContext(), labels, getContext().getString(R.string.whatsapp_package_name), shareContent);
                    }
                }, new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                        ShareUtil.shareTextToWeChat(getContext(), ShareType.SHARE_TYPE_WECHAT.getShareType(), shareContent, getMainActivity().getWxApi());
                    }
                }, new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                        String[] labels = new String[]{getContext().getString(R.string.line_share_label)};
                        ShareUtil.launchShareTargets(getContext(), labels, getContext().getString(R.string.line_package_name), shareContent);
                    }
                }, new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                        ShareUtil.shareTextChooser(getContext(), "", "", shareContent);
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation first. On confirm it URL-decodes the link ("%3A" becomes ":") and
     * opens it with an ACTION_VIEW intent in a new task. Any exception inside, such as no app able
     * to handle the link, is caught, and the tap ends without feedback.
     */
    private void openExternalUrl(final String url) {
        String message = LanguageUtil.getLocalizedString(getContext(), R.string.open_in_a_new_browser_question_no_title);
        DialogUtils.showTwoButtonDialog(getContext(), message, LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm), LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel), new DialogUtils.ClickCallback() {
            @Override
            public void invoke() {
                try {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri content_url = Uri.parse(URLDecoder.decode(url, "UTF-8"));
                    intent.setData(content_url);
                    getMainActivity().startActivity(intent);
                } catch (Exception e) {
                }
            }
        }, null).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cache only after back on a page opened by id or a confirmed go-home. Any
        // other exit keeps the cached data.
        if (shouldRefresh || isGoHomeConfirmed()) {
            MarketReviewCache.getInstance().clearData();
        }
    }
}
