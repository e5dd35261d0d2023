/*
 * Shows the detail page for one market review item: a horizontal row of currency tabs, the
 * selected tab's commentary fields, a chart loaded in a WebView, PDF information, a disclaimer and
 * a share button. initListeners picks the item, either passed in the arguments or looked up in
 * MarketReviewCache by id, fills configs and currencyNames in step, and shows tab 0. Selecting a
 * tab calls showConfigAt, which fills the text views and requests a token through ServerApi. When
 * that reply arrives for the still-selected tab, the WebView loads the chart URL, and
 * DetailWebViewClient hides the loading icon once the page finishes. On destroy, the cache is
 * cleared if the user pressed back on an id-opened page or confirmed going home.
 */
package com.brilalix.com.marketreview.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.enums.ShareType;
import com.brilalix.com.marketreview.bean.MarketProspect;
import com.brilalix.com.marketreview.bean.MarketProspectConfig;
import com.brilalix.com.marketreview.adapter.ExchangeTitleAdapter;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.marketreview.disclaimer.DisclaimerClickListener;
import com.brilalix.com.marketreview.disclaimer.DisclaimerHelper;
import com.brilalix.com.marketreview.view.CustomLayoutManager;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.ShareUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class MarketProspectDetailFragment extends BaseFragment implements View.OnClickListener, DisclaimerClickListener {
    private static final String RESULT_KEY = "result";
    /**
     * The token reply counts as successful only when its errorCode field equals this exact string;
     * any other value, including a missing one, is a failure.
     */
    private static final String SUCCESS_FLAG = "000000";
    private ExchangeTitleAdapter titleAdapter;
    private RecyclerView titleRecycler;
    /**
     * The item actually shown; initListeners sets it from marketProspect or, when an id was
     * passed, from the cache, and it stays null if neither yields one.
     */
    private MarketProspect currentProspect;
    private ImageView backButton;
    private TextView titleView;
    private MarketProspect marketProspect;
    /**
     * When set, this id takes precedence over marketProspect and also changes back-press handling
     * and cache clearing.
     */
    private String prospectId;
    /**
     * Set only when back is pressed on a page opened by id; onDestroy reads it to decide whether
     * to clear the cache.
     */
    private boolean backPressed;
    private NestedScrollView scrollView;
    private ImageView shareButton;
    private TextView disclaimerView;
    private TextView pdfTitleView;
    private TextView pdfLinkView;
    private TextView pdfSubTitleView;
    private TextView pdfDateView;
    private RelativeLayout pdfDownloadLayout;

    /**
     * Backing list handed to the title adapter and mutated in place, so notifyDataSetChanged is
     * enough to refresh the tabs; its indexes line up with configs.
     */
    private List<String> currencyNames;
    /**
     * One entry per tab, in the same order as currencyNames, so a tab position indexes straight
     * into this list.
     */
    private List<MarketProspectConfig> configs;
    //view
    private TextView currencyView;
    private TextView focusView;
    private TextView trendView;
    private TextView supportView;
    private TextView resistanceView;
    private WebView webView;
    private ImageView loadingIcon;
    private TextView dataSourceView;
    private LinearLayout expectedDirectionLayout;
    private ImageView expectedDirectionIcon;
    private TextView analysisView;
    private LinearLayout focusLayout;
    private LinearLayout trendLayout;

    private ArrayList<Integer> disclaimerColors;
    private ArrayList<String> disclaimerTexts;
    private List<String> linkUrls;

    /**
     * Kept as a field so hideLoadingIcon can stop the animation started by the latest
     * showConfigAt.
     */
    private AnimationDrawable loadingAnimation;
    /**
     * Holds the last chart URL built, token included; buildChartUrl writes it and the token
     * callback loads it.
     */
    private String webViewUrl;

    /**
     * Builds the chart address from the config id, then appends the token; the debug log records
     * only the address without the token.
     */
    private void buildChartUrl(MarketProspectConfig config, String token) {
        String chartUrl = "https://chart.example/fxwidget/simplechart?chart=" + config.getId();
        webViewUrl = chartUrl + "&token=" + token;
        Logger.debug("webViewUrl", chartUrl);
    }

    /**
     * Resets the page for one tab: hides the chart, starts the loading animation and fires the
     * token request, whose reply later loads the chart; the text fields are filled at once.
     */
    private void showConfigAt(final int position) {
        MarketProspectConfig config = configs.get(position);
        //request token
        requestAppToken(position);
        webView.setVisibility(View.INVISIBLE);
        loadingIcon.setVisibility(View.VISIBLE);
        // The drawable is read again on each call; a drawable that is not an AnimationDrawable
        // would make this cast throw.
        loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
        if (null != loadingAnimation) {
            loadingAnimation.start();
        }
        currencyView.setText(TextUtils.isEmpty(config.getCurrencyName()) ? "" : config.getCurrencyName());
        supportView.setText(TextUtils.isEmpty(config.getSupport()) ? "" : config.getSupport());
        resistanceView.setText(TextUtils.isEmpty(config.getResistance()) ? "" : config.getResistance());
        // Focus, trend and analysis are HTML fragments; an empty value hides the whole row rather
        // than leaving an empty label.
        if (TextUtils.isEmpty(config.getFocus())) {
            focusLayout.setVisibility(View.GONE);
        } else {
            focusLayout.setVisibility(View.VISIBLE);
            focusView.setText(Html.fromHtml(config.getFocus()));
        }
        if (TextUtils.isEmpty(config.getTrend())) {
            trendLayout.setVisibility(View.GONE);
        } else {
            trendLayout.setVisibility(View.VISIBLE);
            trendView.setText(Html.fromHtml(config.getTrend()));
        }
        dataSourceView.setText(TextUtils.isEmpty(config.getDataSource()) ? "" : config.getDataSource());
        if (TextUtils.isEmpty(config.getAnalysis())) {
            analysisView.setVisibility(View.GONE);
        } else {
            analysisView.setVisibility(View.VISIBLE);
            analysisView.setText(Html.fromHtml(config.getAnalysis()));
        }
        // Only the values "1", "0" and "-1" pick an icon; an empty or unknown value leaves
        // whichever icon the previous tab set.
        if (!TextUtils.isEmpty(config.getExpectedDirection())) {
            if ("1".equals(config.getExpectedDirection())) {
                expectedDirectionIcon.setImageResource(R.mipmap.forex_expected_top);
            } else if ("0".equals(config.getExpectedDirection())) {
                expectedDirectionIcon.setImageResource(R.mipmap.forex_expected_middle);
            } else if ("-1".equals(config.getExpectedDirection())) {
                expectedDirectionIcon.setImageResource(R.mipmap.forex_expected_down);
            }
        }
        // The listener is replaced on every tab change; it opens the localized expected-direction
        // page in a web overlay on top of the current fragment.
        expectedDirectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                Bundle bundle = new Bundle();
                bundle.putString("url", LanguageUtil.getLocalizedString(getContext(), R.string.expected_direction_url));
                DialogUtils.showWebOverlayDialog(getMainActivity().getCurrentFragment(), bundle).show();
            }
        });
    }

    /**
     * Error paths call this so the spinner is hidden only if the failed request still belongs to
     * the selected tab; a late failure for an old tab leaves the new tab's spinner running.
     */
    private void stopChartLoading(int position) {
        if (position == titleAdapter.getSelectedPosition()) {
            hideLoadingIcon();
        }
    }

    private void hideLoadingIcon() {
        if (null != loadingAnimation) {
            loadingAnimation.stop();
        }
        loadingIcon.setVisibility(View.GONE);
    }

    /**
     * Fetches a fresh token for every chart load; each failure callback only stops the loading
     * icon, so the chart stays hidden on failure.
     */
    private void requestAppToken(final int position) {
        ServerApi.getInstance().getAppToken(getMainActivity(), new CertCheckCallback() {
            @Override
            public void onNonConnectNet(Exception exception) {
                stopChartLoading(position);
            }

            @Override
            public void onError(Request request, Exception exception) {
                stopChartLoading(position);
            }

            @Override
            public void onResponse(String response) {
                try {
                    // Drops replies for a tab the user has already left, so a slow reply cannot
                    // load an old chart over the newly selected one; for the first call from
                    // initListeners this passes only if the adapter's selection is 0.
                    if (position != titleAdapter.getSelectedPosition()) {
                        return;
                    }
                    // The reply is parsed twice, once for each field; a reply that is not JSON
                    // throws and lands in the catch, which stops the loading icon.
                    String errorCode = JSON.parseObject(response).getString("errorCode");
                    String token = JSON.parseObject(response).getString(RESULT_KEY);
                    if (SUCCESS_FLAG.equals(errorCode)) {
                        Logger.debug("getAppToken Success", "position=" + position);
                        // position is still valid here because configs only changes in
                        // initListeners, before any tab request is made.
                        MarketProspectConfig config = configs.get(position);
                        buildChartUrl(config, token);
                        webView.loadUrl(webViewUrl);
                    } else {
                        stopChartLoading(position);
                    }
                } catch (Exception e) {
                    stopChartLoading(position);
                }
            }

            @Override
            public void onCertMatchFail(Exception exception) {
                stopChartLoading(position);
            }

            @Override
            public void onCertNonExist() {
                stopChartLoading(position);
            }
        });
    }

    /**
     * Asks for confirmation before opening the URL in an external app; on confirm, the URL is
     * URL-decoded as UTF-8 and launched as a VIEW intent in a new task.
     */
    private void confirmOpenInBrowser(final String url) {
        String message = LanguageUtil.getLocalizedString(getContext(), R.string.open_in_a_new_browser_question_no_title);
        String affirmText = LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm);
        String cancelText = LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel);
        DialogUtils.showTwoButtonDialog(getContext(), message, affirmText, cancelText, new DialogUtils.ClickCallback() {
            @Override
            public void invoke() {
                // Exceptions from decoding or from starting the activity are caught here, so none
                // of them propagates out of the dialog callback.
                try {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(URLDecoder.decode(url, "UTF-8")));
                    getMainActivity().startActivity(intent);
                } catch (Exception exception) {

                }
            }
        }, null).show();
    }

    /**
     * Shows or hides each PDF field by whether its text is empty; the download row stays visible
     * if either the link or the date is present.
     */
    private void bindPdfInfo() {
        if (TextUtils.isEmpty(currentProspect.getPdfLink())) {
            pdfLinkView.setVisibility(View.GONE);
        } else {
            pdfLinkView.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(currentProspect.getTemplateTitle())) {
            pdfTitleView.setVisibility(View.GONE);
        } else {
            pdfTitleView.setVisibility(View.VISIBLE);
            pdfTitleView.setText(Html.fromHtml(currentProspect.getTemplateTitle()));
        }
        if (TextUtils.isEmpty(currentProspect.getPdfLink()) && TextUtils.isEmpty(currentProspect.getSortingDate())) {
            pdfDownloadLayout.setVisibility(View.GONE);
        } else {
            pdfDownloadLayout.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(currentProspect.getSortingDate())) {
            pdfDateView.setVisibility(View.GONE);
        } else {
            pdfDateView.setVisibility(View.VISIBLE);
            // Keeps the first ten characters and swaps dashes for slashes, so a value starting
            // "yyyy-MM-dd" shows as "yyyy/MM/dd"; it assumes the date has at least ten characters.
            pdfDateView.setText(currentProspect.getSortingDate().substring(0, 10).replace("-", "/"));
        }
        if (TextUtils.isEmpty(currentProspect.getPdfRemark())) {
            pdfSubTitleView.setVisibility(View.GONE);
        } else {
            pdfSubTitleView.setVisibility(View.VISIBLE);
            pdfSubTitleView.setText(Html.fromHtml(currentProspect.getPdfRemark()));
        }
        // The link is read from currentProspect at click time, not when the listener is set.
        pdfLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmOpenInBrowser(currentProspect.getPdfLink());
            }
        });
    }

    /**
     * Shows the left menu again before popping this fragment off the main activity's stack.
     */
    private void closePage() {
        setLeftMenuVisible(true);
        getMainActivity().goBackFragment(true);
    }

    /**
     * Builds the disclaimer line as eight text parts with a color each, alternating plain and red;
     * texts and colors have the same length and line up by index.
     */
    private void setupDisclaimer() {
        linkUrls = new ArrayList<>();
        disclaimerColors = new ArrayList<>();
        disclaimerTexts = new ArrayList<>();
        // The first three links join a fixed host with a localized path; the fourth is already a
        // full localized URL, the same one the expected-direction row opens.
        linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_8_cur_url));
        linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_8_cur_important_warning_url));
        linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_8_cur_declare_url));
        linkUrls.add(LanguageUtil.getLocalizedString(getContext(), R.string.expected_direction_url));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.please_read));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.risk_disclosure));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.point));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.important_notice));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.and));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.disclaimer));
        disclaimerTexts.add(" | ");
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.expected_direction_disription));
        disclaimerColors.add(R.color.text_normal);
        disclaimerColors.add(R.color.colorRed);
        disclaimerColors.add(R.color.text_normal);
        disclaimerColors.add(R.color.colorRed);
        disclaimerColors.add(R.color.text_normal);
        disclaimerColors.add(R.color.colorRed);
        disclaimerColors.add(R.color.text_normal);
        disclaimerColors.add(R.color.colorRed);
        DisclaimerHelper.bindDisclaimer(getContext(), disclaimerView, disclaimerTexts, disclaimerColors, this);
    }

    @Override
    public void onDisclaimerClick(int index) {
        Bundle bundle = new Bundle();
        // every clickable text part follows one plain part
        bundle.putString("url", linkUrls.get(index / 2));
        DialogUtils.showWebOverlayDialog(this, bundle).show();
    }

    /**
     * Only looks up views; no data or listeners are set here.
     */
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        titleRecycler = (RecyclerView) view.findViewById(R.id.rvTitle);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        backButton = (ImageView) view.findViewById(R.id.ivBack);
        disclaimerView = view.findViewById(R.id.tvDisclaimer);
        shareButton = view.findViewById(R.id.ivShare);
        pdfTitleView = view.findViewById(R.id.tvForeignChangeTitle);
        pdfLinkView = view.findViewById(R.id.tvForeignChangePDF);
        pdfSubTitleView = view.findViewById(R.id.tvForeignChangeSubTitle);
        pdfDateView = view.findViewById(R.id.tvForeignChangeDate);
        pdfDownloadLayout = view.findViewById(R.id.rltDownLoadPDF);
        currencyView = (TextView) view.findViewById(R.id.tvCurrency);
        focusView = (TextView) view.findViewById(R.id.tvFocus);
        trendView = (TextView) view.findViewById(R.id.tvTrend);
        supportView = (TextView) view.findViewById(R.id.tvSupport);
        resistanceView = (TextView) view.findViewById(R.id.tvResistane);
        webView = (WebView) view.findViewById(R.id.webView);
        loadingIcon = (ImageView) view.findViewById(R.id.ivLoadingIcon);
        dataSourceView = (TextView) view.findViewById(R.id.tvDataSource);
        expectedDirectionLayout = (LinearLayout) view.findViewById(R.id.lltExpectedDirection);
        expectedDirectionIcon = (ImageView) view.findViewById(R.id.ivExpectedDirection);
        analysisView = (TextView) view.findViewById(R.id.tvAnalysis);
        focusLayout = (LinearLayout) view.findViewById(R.id.lltFocus);
        trendLayout = (LinearLayout) view.findViewById(R.id.lltTrend);
        scrollView = view.findViewById(R.id.nestedScrollView);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_foreignchange_review_list;
    }

    /**
     * Reads the arguments, sets up the chart WebView and tab list, and binds the chosen item;
     * initData uses titleAdapter, which is created here, so it depends on this method having run
     * first.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initListeners() {
        titleView.setText(R.string.market_review);
        webView.setWebViewClient(new DetailWebViewClient());
        // JavaScript is switched on because the chart page is loaded into this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle args = getArguments();
        if (null != args) {
            marketProspect = (MarketProspect) args.getSerializable("market_dynamics_key");
            prospectId = args.getString("id");
        }
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        titleRecycler.setLayoutManager(layoutManager);
        currencyNames = new ArrayList<>();
        configs = new ArrayList<>();
        // The screen width is passed to the adapter, which receives it for laying out the tabs.
        int screenWidth = DisplayUtils.getScreenWidth(getActivity());
        titleAdapter = new ExchangeTitleAdapter(getContext(), currencyNames, screenWidth);
        titleRecycler.setAdapter(titleAdapter);
        if (null != marketProspect) {
            currentProspect = marketProspect;
        }
        // A passed id overrides a passed MarketProspect; if the cache has no match,
        // currentProspect becomes null and the method returns early.
        if (null != prospectId) {
            currentProspect = MarketReviewCache.getInstance().findProspectById(getContext(), prospectId);
        }
        if (null == currentProspect) {
            return;
        }
        setupDisclaimer();
        // The share button is hidden only when both the share text and the share URL are empty.
        if (TextUtils.isEmpty(currentProspect.getShareText()) && TextUtils.isEmpty(currentProspect.getShareURL())) {
            shareButton.setVisibility(View.INVISIBLE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }
        // The list is cleared before being refilled, and a null array leaves both lists empty so
        // no tab is shown and showConfigAt is skipped.
        List<MarketProspectConfig> array = currentProspect.getArray();
        configs.clear();
        currencyNames.clear();
        if (null != array) {
            configs.addAll(array);
        }
        if (null != array && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                MarketProspectConfig config = array.get(i);
                currencyNames.add(config.getCurrencyName());
            }
        }
        titleAdapter.notifyDataSetChanged();
        bindPdfInfo();
        if (!configs.isEmpty()) {
            showConfigAt(0);
        }
        // Page reporting and the button-action notice run only when an item was found, because of
        // the early return above.
        AppUtils.getInstance().reportPage("MBA", "COMMENTARY", "MarketProspectDetailPage");
        if (getMainActivity().isButtonActionRunning()) {
            EventBus.getInstance().post(new EventMessage("key_call_button_action_finish_js", ""));
        }
    }

    @Override
    public void initData() {
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Tapping a tab always scrolls to it and posts the session event, but only a change of tab
        // reloads its content.
        titleAdapter.setOnItemClickListener(new ExchangeTitleAdapter.ExchangeTitleClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                titleRecycler.smoothScrollToPosition(position);
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                if (position != titleAdapter.getSelectedPosition()) {
                    // The selection is updated before showConfigAt, because the token reply is
                    // compared against it; updating later would make that check drop the reply.
                    titleAdapter.setSelectedPosition(position);
                    showConfigAt(position);
                    titleAdapter.notifyDataSetChanged();
                    // Posted so the scroll to the top runs after the new content has been laid
                    // out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the session refresh only for pages not opened by id, then shows the go-home
     * confirmation and reports true.
     */
    @Override
    public boolean isFullScreen() {
        if (null == prospectId) {
            EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
        }
        showGoHomeConfirmDialog();
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivBack) {
            // Pages opened by id mark backPressed so that onDestroy clears the cache. Pages opened
            // from a passed prospect post the refresh event instead.
            if (null == prospectId) {
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
            } else {
                backPressed = true;
            }
            closePage();
        } else if (id == R.id.ivShare) {

            EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));

            // Missing parts become empty strings, so the shared text is always header, newline,
            // footer; with only a share text "A" it is "A\n".
            final String textHeader = TextUtils.isEmpty(currentProspect.getShareText()) ? "" : currentProspect.getShareText();
            final String textFooter = TextUtils.isEmpty(currentProspect.getShareURL()) ? "" : currentProspect.getShareURL();
            final String shareText = textHeader + "\n" + textFooter;
            // Each of the four callbacks first posts the session refresh, then passes the same
            // shareText to a different share route; the last one uses the system chooser with
            // empty title and subject.
            DialogUtils.showShareDialog(getContext(), new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));

                    String[] whatsappTitles = {getContext().getString(R.string.whatsapp_share_label_1), getContext().getString(R.string.whatsapp_share_label_2)};
                    ShareUtil.launchShareTargets(getContext(), whatsappTitles, getContext().getString(R.string.whatsapp_package_name), shareText);
                }
            }, new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                    ShareUtil.shareTextToWeChat(getContext(), ShareType.SHARE_TYPE_WECHAT.getShareType(), shareText, getMainActivity().getWxApi());
                }
            }, new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                    String[] lineLabel = {getContext().getString(R.string.line_share_label)};
                    ShareUtil.launchShareTargets(getContext(), lineLabel, getContext().getString(R.string.line_package_name), shareText);
                }
            }, new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                    ShareUtil.shareTextChooser(getContext(), "", "", shareText);
                }
            }).show();
        }
    }

    /**
     * Clears the shared cache only after an explicit back on an id-opened page or a confirmed
     * go-home; other ways of destroying the fragment keep the cache.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backPressed || isGoHomeConfirmed()) {
            MarketReviewCache.getInstance().clearData();
        }
    }

    /**
     * Keeps all navigation inside the chart WebView and ends the loading state once a page
     * finishes.
     */
    private class DetailWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true means followed links open in this WebView
            // and are never handed to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for any finished page, whichever tab requested it, and shows the WebView that
            // showConfigAt hid.
            hideLoadingIcon();
            webView.setVisibility(View.VISIBLE);
        }
    }
}
