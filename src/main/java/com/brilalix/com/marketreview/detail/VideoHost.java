/*
 * Shows one market review video as a page: a header with a thumbnail, title, date, language and
 * rich-text descriptions, up to two action buttons, a disclaimer line with links, and a list of
 * other videos in the same category. initView picks the config to show, builds the disclaimer
 * links for its category, fills the list and calls bindVideoConfig. bindVideoConfig creates a
 * VideoPlayer, fills the header and buttons, and may start a thumbnail download. The download's
 * outcome goes to a Handler through report, and the Handler sizes the thumbnail from videoScale.
 * Choosing a list item releases the current player and runs bindVideoConfig again with the chosen
 * config.
 */
package com.brilalix.com.marketreview.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.enums.ShareType;
import com.brilalix.com.marketreview.VideoPlayer;
import com.brilalix.com.marketreview.adapter.VideoListAdapter;
import com.brilalix.com.marketreview.bean.ButtonConfig;
import com.brilalix.com.marketreview.bean.CategoryBean;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoConfig;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.marketreview.constant.MarketReviewConstants;
import com.brilalix.com.marketreview.disclaimer.DisclaimerClickListener;
import com.brilalix.com.marketreview.disclaimer.DisclaimerHelper;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.callback.TokenListener;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.ShareUtil;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fragment for one video's detail page. It also handles the clicks of its own header views and the
 * disclaimer's link segments. The shown config is kept in currentConfig, and the player and view
 * state are rebuilt each time another video is chosen.
 */
public class VideoHost extends BaseFragment implements View.OnClickListener, DisclaimerClickListener {
    private static final String TAG = "d";
    private TextView titleText;
    private TextView dateText;
    private TextView languageText;
    private TextView shortDescText;
    private TextView fullDescText;
    private VideoListAdapter adapter;
    /**
     * Other videos of the current category, taken from the cache in initView. The adapter holds
     * this list, and item positions index into it.
     */
    private List<MarketReviewHasVideoConfig> listConfigs;
    private CategoryBean category;
    /**
     * Config passed in the arguments. A non-null value also makes the "more" action close this
     * page instead of opening the category list.
     */
    private MarketReviewHasVideoConfig argConfig;
    /**
     * Link targets for the disclaimer, three per known category: the view/listing page, the
     * important warning and the declaration. They are filled in initView after loadDisclaimer
     * creates the list.
     */
    private List<String> urls;
    private LinearLayout buttonContainer;
    private ImageView backButton;
    private TextView titleView;
    private TextView moreText;
    private ImageView thumbnailView;
    private RelativeLayout videoContainer;
    private VideoPlayer videoPlayer;
    private RecyclerView recyclerView;
    private ImageView moreButton;
    private TextView warningTextView;
    /**
     * Config currently shown. It is replaced on every list item click and is read by the share,
     * "more" and thumbnail handlers.
     */
    private MarketReviewHasVideoConfig currentConfig;
    private NestedScrollView scrollView;
    private TextView listTitleView;
    private ImageView shareButton;
    private TextView netTipView;
    private ImageView playPauseView;
    private RelativeLayout warningLayout;
    private RelativeLayout coverLayout;
    /**
     * When the arguments carry this id, the config is taken from the cache instead of argConfig.
     * The back button then sets backPressed rather than posting the session refresh.
     */
    private String id;
    private View contentView;
    /**
     * Six text segments shown in turn; disclaimerColors holds the matching color resource for each
     * index.
     */
    private ArrayList<String> disclaimerTexts;
    private ArrayList<Integer> disclaimerColors;
    /**
     * Width-to-height ratio used to size the thumbnail and the player. It resets to SCALE_FACTOR
     * when there is no thumbnail or the download fails, and it is replaced by the decoded image's
     * ratio after a successful download.
     */
    private double videoScale = MarketReviewConstants.SCALE_FACTOR;
    private String shareUrl;

    /**
     * Fills the page for one config and creates a new VideoPlayer for it. A null config leaves
     * everything as it was. Because adjustThumbnailHeight passes the size to videoPlayer, the
     * player has to be created here before the thumbnail branch runs. Callers that switch videos
     * must release the previous player first.
     */
    private void bindVideoConfig(MarketReviewHasVideoConfig config) {
        if (config == null) {
            return;
        }
        videoPlayer = new VideoPlayer(VideoHost.this, config.getVideoURL(), contentView, config.getId());
        shareUrl = config.getShareUrl();

        // Shows a localized tip on a mobile (non-Wi-Fi) connection and hides it otherwise, so the
        // tip matches the network at bind time.
        if (isMobileNetwork(getContext())) {
            netTipView.setVisibility(View.VISIBLE);
            netTipView.setText(LanguageUtil.getLocalizedString(getContext(), R.string.use_unwifi));
        } else {
            netTipView.setVisibility(View.GONE);
        }

        // With a thumbnail URL, the download hides the warning area and content until the handler
        // reports. Without one, the page is shown at once with a transparent black cover and the
        // default ratio.
        if (!TextUtils.isEmpty(config.getVideoThumbnail())) {
            loadThumbnail(config.getVideoThumbnail());
        } else {
            warningLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            thumbnailView.setImageDrawable(null);
            thumbnailView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparentBlack));
            coverLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.transparentBlack));
            videoScale = MarketReviewConstants.SCALE_FACTOR;
            adjustThumbnailHeight();

        }
        Logger.debug(TAG, "video scale=" + videoScale);
        // INVISIBLE rather than GONE, so the header layout keeps the button's space. The button
        // shows when either share text or a share URL is present.
        if (TextUtils.isEmpty(config.getShareUrl()) && TextUtils.isEmpty(config.getShareText())) {
            shareButton.setVisibility(View.INVISIBLE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }
        // Each text field below is hidden when its value is empty, so a config with no language,
        // for example, collapses that row.
        if (TextUtils.isEmpty(config.getTitleText())) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(config.getTitleText());
        }
        if (TextUtils.isEmpty(config.getLanguageText())) {
            languageText.setVisibility(View.GONE);
        } else {
            languageText.setVisibility(View.VISIBLE);
            languageText.setText(config.getLanguageText());
        }
        // Shows the first ten characters of the sorting date with dashes turned into slashes. The
        // value is expected to be at least ten characters long, as substring would throw
        // otherwise.
        if (TextUtils.isEmpty(config.getSortingDate())) {
            dateText.setVisibility(View.GONE);
        } else {
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(config.getSortingDate().substring(0, 10).replace("-", "/"));
        }

        // Both descriptions are parsed as HTML, so markup in the config renders as styled text and
        // is not shown as tags.
        if (TextUtils.isEmpty(config.getShortDescText())) {
            shortDescText.setVisibility(View.GONE);
        } else {
            shortDescText.setVisibility(View.VISIBLE);
            shortDescText.setText(Html.fromHtml(config.getShortDescText()));
        }
        if (TextUtils.isEmpty(config.getFullDescText())) {
            fullDescText.setVisibility(View.GONE);
        } else {
            fullDescText.setVisibility(View.VISIBLE);
            fullDescText.setText(Html.fromHtml(config.getFullDescText()));
        }

        // Buttons are bound last, after the header fields. This also runs again on each video
        // switch.
        bindButtons(config);
    }

    /**
     * True only when there is an active network and its type is mobile. With no active network,
     * NetworkInfo is null and the result is false.
     */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == manager.TYPE_MOBILE;
    }

    /**
     * Rebuilds the action buttons from the config. A null config or null button list returns
     * before anything changes.
     */
    private void bindButtons(MarketReviewHasVideoConfig config) {
        if (config == null || config.getButtons() == null) {
            return;
        }
        // Old views are removed first because this runs again on every list item click. Without
        // this step, the buttons of earlier videos would pile up.
        buttonContainer.removeAllViews();
        final List<ButtonConfig> buttonTypes = new ArrayList<>();
        buttonTypes.addAll(config.getButtons());
        int count = 0;
        // An empty list hides the container. Otherwise at most the first two entries become
        // equal-width buttons (weight 1, width 0).
        if (buttonTypes.size() == 0) {
            buttonContainer.setVisibility(View.GONE);
        } else {
            buttonContainer.setVisibility(View.VISIBLE);
            // at most two buttons are shown
            count = buttonTypes.size() > 2 ? 2 : buttonTypes.size();

            // Each button is a TextView built in code, given 5 dp padding, two lines at most with
            // an ellipsis, red text and the keyword background.
            for (int i = 0; i < count; i++) {
                // An empty name ends the whole method, so buttons after it are not added either.
                // Buttons added before it stay in the container.
                if (TextUtils.isEmpty(buttonTypes.get(i).getButtonName())) {
                    return;
                }
                final LinearLayout.LayoutParams contentlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                if (buttonTypes.size() > 1) {
                    if (i != (buttonTypes.size() - 1))
                        contentlp.setMargins(0, 0, DisplayUtils.dp2px(getActivity(), 10.0f), 0);
                    else
                        contentlp.setMargins(0, 0, 0, 0);

                }

                TextView btn = new TextView(getActivity());
                btn.setText(buttonTypes.get(i).getButtonName());
                // Captured as final so the click listener below can read this button's URL after
                // the loop has moved on.
                final String buttonUrl = buttonTypes.get(i).getButtonURL();
                int btnpadding = DisplayUtils.dp2px(getActivity(), 5);
                btn.setPadding(btnpadding, btnpadding, btnpadding, btnpadding);
                btn.setGravity(Gravity.CENTER);
                btn.setMaxLines(2);
                btn.setEllipsize(TextUtils.TruncateAt.END);
                btn.setTextColor(getActivity().getResources().getColor(R.color.colorTextRed));
                btn.setBackgroundResource(R.drawable.background_video_keyword);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A script target marks a button action as running. The
                        // key_call_button_action_finish_js event in update clears the flag, hides
                        // loading and removes this fragment.
                        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                        // An empty URL does nothing beyond the session refresh posted above.
                        if (!TextUtils.isEmpty(buttonUrl)) {

                            // Web URLs open in an external browser, but only after the user
                            // confirms in a two-button dialog. Any other value is handed to the
                            // page's script through the event bus.
                            if (buttonUrl.startsWith("https://") || buttonUrl.startsWith("http://")) {

                                String msg = LanguageUtil.getLocalizedString(VideoHost.this.getContext(), R.string.open_in_a_new_browser_question_no_title);
                                DialogUtils.showTwoButtonDialog(VideoHost.this.getContext(), msg,
                                        LanguageUtil.getLocalizedString(VideoHost.this.getContext(), R.string.common_affirm),
                                        LanguageUtil.getLocalizedString(VideoHost.this.getContext(), R.string.common_cancel),
                                        new DialogUtils.ClickCallback() {
                                            @Override
                                            public void invoke() {

                                                if (!TextUtils.isEmpty(buttonUrl)) {
                                                    try {
                                                        Intent intent = new Intent();
                                                        intent.setAction("android.intent.action.VIEW");
                                                        // The URL is URL-decoded as UTF-8 before parsing, so
                                                        // an encoded link in the config becomes a plain URI
                                                        // for the VIEW intent.
                                                        Uri content_url = Uri.parse(URLDecoder.decode(buttonUrl, "UTF-8"));
                                                        intent.setData(content_url);
                                                        getMainActivity().startActivity(intent);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }, null).show();
                            } else {
                                // non-web targets are handled by the page's script
                                getMainActivity().setButtonActionRunning(true);
                                // Loading stays visible until the finish event reaches update,
                                // which hides it, clears the running flag and removes this
                                // fragment.
                                getMainActivity().showLoading();
                                EventBus.getInstance().post(new EventMessage("key_call_button_action_js", buttonUrl));
                            }
                        }
                    }
                });
                buttonContainer.addView(btn, contentlp);

            }
        }
    }

    /**
     * Builds the six disclaimer segments and their colors as parallel lists. It alternates normal
     * and red text, so the red (clickable) segments sit at indexes 1, 3 and 5. It also creates
     * urls, which initView fills afterwards.
     */
    private void loadDisclaimer() {
        disclaimerTexts = new ArrayList<>();
        disclaimerColors = new ArrayList<>();
        urls = new ArrayList<>();
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.please_read));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.risk_disclosure));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.point));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.important_notice));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.and));
        disclaimerTexts.add(LanguageUtil.getLocalizedString(getContext(), R.string.disclaimer));
        disclaimerColors.add(R.color.text_normal);
        disclaimerColors.add(R.color.colorRed);
        disclaimerColors.add(R.color.text_normal);
        disclaimerColors.add(R.color.colorRed);
        disclaimerColors.add(R.color.text_normal);
        disclaimerColors.add(R.color.colorRed);

        DisclaimerHelper.bindDisclaimer(getContext(), warningTextView, disclaimerTexts, disclaimerColors, this);
    }


    // what == 1: thumbnail loaded, what == 2: thumbnail failed
    private Handler handler = new Handler() {
        // Runs on the handler's looper thread, so the view changes here do not run on the download
        // callback's thread. Whatever the outcome, it hides the loading indicator, shows the
        // content again and scrolls to the top.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    adjustThumbnailHeight();
                    // The view is resized before the bitmap is set, so the image is shown at the
                    // ratio computed from itself.
                    thumbnailView.setImageBitmap(thumbnailBitmap);
                    break;
                case 2:
                    // A failed download falls back to the default ratio and a placeholder image.
                    videoScale = MarketReviewConstants.SCALE_FACTOR;
                    adjustThumbnailHeight();
                    thumbnailView.setImageResource(R.mipmap.dynamic_load_fail);
                    break;
            }
            getMainActivity().hideLoading();
            warningLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the newly visible content has been laid out.
            // Run now, it could scroll before the content has its final height.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });

        }
    };
    /**
     * Written by the download callback before report(1), and read by the handler when it gets that
     * message.
     */
    private Bitmap thumbnailBitmap;

    /**
     * Sizes the thumbnail to full screen width and a height of width / videoScale, and gives the
     * same size to the player. For example, a 1080 px screen at ratio 1.8 gives a height of 600.
     * videoPlayer must already exist when this runs.
     */
    private void adjustThumbnailHeight() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
        int videoWidth = 0;
        int videoHeight = 0;
        videoWidth = com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils.getScreenWidth(getActivity());
        videoHeight = (int) (videoWidth / videoScale);
        param.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        param.height = videoHeight;
        thumbnailView.setLayoutParams(param);
        videoPlayer.setVideoSize(videoWidth, videoHeight);
    }

    private void closePage() {
        getMainActivity().goBackFragment(true);
    }

    @Override
    public void onDisclaimerClick(int position) {
        Bundle argument = new Bundle();
        argument.putString("url", urls.get(position / 2));
        DialogUtils.showWebOverlayDialog(VideoHost.this, argument).show();
    }

    @Override
    public void initView(final View v, Bundle savedInstanceState) {
        // Kept so bindVideoConfig can hand the root view to each new VideoPlayer.
        contentView = v;
        backButton = (ImageView) v.findViewById(R.id.ivBack);
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        titleText = (TextView) v.findViewById(R.id.tvVideoTitle);
        dateText = (TextView) v.findViewById(R.id.tvVideoDate);
        languageText = (TextView) v.findViewById(R.id.tvVideoLanguage);
        shortDescText = (TextView) v.findViewById(R.id.tvRich1);
        fullDescText = (TextView) v.findViewById(R.id.tvRich2);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewStock);
        buttonContainer = (LinearLayout) v.findViewById(R.id.lltButtonType);
        warningTextView = (TextView) v.findViewById(R.id.tvWarningTip);
        thumbnailView = (ImageView) v.findViewById(R.id.ivVideoThumbnail);
        videoContainer = (RelativeLayout) v.findViewById(R.id.rlVideoPlayer);
        moreButton = (ImageView) v.findViewById(R.id.ivListMore);
        moreText = (TextView) v.findViewById(R.id.tvMore);
        scrollView = (NestedScrollView) v.findViewById(R.id.nestedScrollView);
        // Nested scrolling is turned off so the list scrolls together with the enclosing
        // NestedScrollView instead of on its own.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        listTitleView = (TextView) v.findViewById(R.id.tvListTitle);
        shareButton = (ImageView) v.findViewById(R.id.ivShare);
        netTipView = (TextView) v.findViewById(R.id.tvNetTip);
        coverLayout = (RelativeLayout) v.findViewById(R.id.rltVideoCover);
        playPauseView = (ImageView) v.findViewById(R.id.ivPlayOrPause);
        warningLayout = (RelativeLayout) v.findViewById(R.id.rltWarningTip);
        titleView.setText(R.string.market_review);
        Bundle argument = getArguments();
        if (argument != null) {
            this.argConfig = (MarketReviewHasVideoConfig) argument.getSerializable("market_dynamics_key");
            this.category = (CategoryBean) argument.getSerializable("market_category_key");
            id = argument.getString("id");
        }
        if (argConfig != null) {
            currentConfig = argConfig;
        }
        // An id overrides argConfig: the cached config with that id is shown and marked as
        // clicked.
        if (id != null) {
            currentConfig = MarketReviewCache.getInstance().findConfigById(getContext(), id);
            currentConfig.setClick(true);
        }
        // Without a config, nothing else is set up. The page keeps only its static title, while
        // initData still attaches the click listeners.
        if (currentConfig == null) {
            return;
        }
        // Must run before urls.clear(), because loadDisclaimer is what creates the urls list.
        loadDisclaimer();
        urls.clear();
        // Each known category adds its three localized paths after a common host, in the order
        // view page, important warning, declaration, matching the red disclaimer segments.
        // Category names are compared without regard to case, and any other category leaves urls
        // empty.
        if ("house_view_weekly".equalsIgnoreCase(currentConfig.getCategory())
                || "house_view_daily".equalsIgnoreCase(currentConfig.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.oversea_video_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.oversea_video_important_warning_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.oversea_video_declare_url));
        } else if ("fx_weekly".equalsIgnoreCase(currentConfig.getCategory())
                || "fx_daily".equalsIgnoreCase(currentConfig.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.fx_video_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.fx_video_important_warning_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.fx_video_declare_url));
        } else if ("Stocks".equalsIgnoreCase(currentConfig.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.stock_listview_url));

            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.stock_important_warning_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.stock_declare_url));
        } else if ("Warrants".equalsIgnoreCase(currentConfig.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.argument_listview_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.argument_important_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.argument_declare_url));
        } else if ("Funds".equalsIgnoreCase(currentConfig.getCategory())) {
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.fund_listview_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.fund_important_warning_url));
            urls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(),
                    R.string.fund_declare_url));
        }
        listConfigs = new ArrayList<>();
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        manager.setOrientation(RecyclerView.VERTICAL);
        // Replaces the empty list made above with the cache's top configs for this category. The
        // adapter and the item click handler both use this same list.
        listConfigs = MarketReviewCache.getInstance().getTopConfigsByCategory(getContext(), currentConfig.getCategory());
        adapter = new VideoListAdapter(getContext(), listConfigs);
        recyclerView.setAdapter(adapter);

        if (currentConfig != null) {
            bindVideoConfig(currentConfig);
            // The list heading is built from localized parts. For example, fx_daily becomes the FX
            // name, the channel word, " - " and the daily label. Funds gets no suffix, and an
            // empty category clears the heading.
            if (!TextUtils.isEmpty(currentConfig.getCategory())) {
                if ("house_view_daily".equalsIgnoreCase(currentConfig.getCategory())) {
                    listTitleView.setText(getString(R.string.investment_market) + getString(R.string.channel) + " - " + getString(R.string.category_everyday));
                } else if ("house_view_weekly".equalsIgnoreCase(currentConfig.getCategory())) {
                    listTitleView.setText(getString(R.string.investment_market) + getString(R.string.channel) + " - " + getString(R.string.category_everyweekormonth));
                } else if ("fx_daily".equalsIgnoreCase(currentConfig.getCategory())) {
                    listTitleView.setText(getString(R.string.fx) + getString(R.string.channel) + " - " + getString(R.string.category_everyday));
                } else if ("fx_weekly".equalsIgnoreCase(currentConfig.getCategory())) {
                    listTitleView.setText(getString(R.string.fx) + getString(R.string.channel) + " - " + getString(R.string.category_everyweek));
                } else if ("Stocks".equalsIgnoreCase(currentConfig.getCategory())) {
                    listTitleView.setText(getString(R.string.stocks) + getString(R.string.channel) + " - " + getString(R.string.stocks));
                } else if ("Warrants".equalsIgnoreCase(currentConfig.getCategory())) {
                    listTitleView.setText(getString(R.string.stocks) + getString(R.string.channel) + " - " + getString(R.string.category_argument));
                } else if ("Funds".equalsIgnoreCase(currentConfig.getCategory())) {
                    listTitleView.setText(getString(R.string.fund) + getString(R.string.channel));
                }
            } else {
                listTitleView.setText("");
            }


            // Switches the page to another video in place. It looks the item up in the cache by
            // its id, marks it clicked, shows the cover again and replaces the player.
            adapter.setOnItemClickListener(new VideoListAdapter.VideoClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                    currentConfig = MarketReviewCache.getInstance().findConfigById(getContext(), listConfigs.get(position).getId());
                    currentConfig.setClick(true);
                    coverLayout.setVisibility(View.VISIBLE);
                    // The old player is reset and released before bindVideoConfig creates a new
                    // one, so only one player holds the video at a time.
                    videoPlayer.resetProgress();
                    videoPlayer.release();
                    videoPlayer = null;
                    bindVideoConfig(currentConfig);
                    // Rebinds every row, since the chosen entry's clicked flag was just set.
                    adapter.notifyDataSetChanged();
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {

                            scrollView.scrollTo(0, 0);

                        }
                    });
                }
            });
        }

    }

    public void setVideoScale(double scale) {
        this.videoScale = scale;
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_market_video;
    }

    @Override
    public boolean isFullScreen() {
        // Handles the back action and always returns true. Playing full screen only leaves full
        // screen; otherwise the go-home confirmation dialog is shown. Without a player, nothing
        // besides the optional session refresh happens.
        if (id == null) {
            EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
        }
        if (videoPlayer != null) {
            if (videoPlayer.isFullScreen()) {
                videoPlayer.exitFullScreen();
            } else {
                showGoHomeConfirmDialog();
            }
        }

        return true;
    }

    @Override
    public void initListeners() {
        // If a button action was left running, this posts the finish event. update handles that
        // event by hiding loading, clearing the flag and removing this fragment.
        if (getMainActivity().isButtonActionRunning()) {
            EventBus.getInstance().post(new EventMessage("key_call_button_action_finish_js", ""));
        }
        AppUtils.getInstance().reportPage("MBA", "COMMENTARY", "MarketDynamicDetailPage");
    }

    @Override
    public void update(Subject o, Object arg) {
        super.update(o, arg);
        // Only EventMessage arguments are expected; a null argument is ignored after the base
        // class has handled it.
        if (arg == null) {
            return;
        }
        EventMessage msg = (EventMessage) arg;
        switch (msg.getKey()) {
            case "key_video_exit_fullscreen_MODE":
                // Lets other code ask the player to leave full screen through the event bus.
                videoPlayer.exitFullScreen();
                break;
            case "key_call_button_action_finish_js":
                getMainActivity().hideLoading();
                getMainActivity().setButtonActionRunning(false);
                getMainActivity().removeFragment(this);
                break;
        }
    }

    @Override
    public void initData() {
        backButton.setOnClickListener(this);
        moreText.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        thumbnailView.setOnClickListener(this);
    }

    public double getVideoScale() {
        return videoScale;
    }

    private boolean backPressed;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                // Opened by id, the back press is recorded so onDestroy clears the cache.
                // Otherwise a session refresh is posted instead.
                if (id == null) {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                } else {
                    backPressed = true;
                }
                closePage();
                break;
            case R.id.tvMore:
            case R.id.ivListMore:
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                // When the page was opened with a config argument, closing it returns to the
                // previous page. Otherwise the category list is opened for the current category,
                // after IS_ENABLED is set.
                if (argConfig != null) {
                    closePage();
                } else {
                    MarketReviewConstants.IS_ENABLED = true;
                    Bundle data = new Bundle();
                    data.putString("market_review_category", currentConfig.getCategory());

                    getMainActivity().showFragment("MARKET_REVIEW_LIST", data);
                }
                break;
            case R.id.ivShare:
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                // Missing parts become empty strings. With no text and no URL, for example, the
                // shared content is just "\n".
                String shareText = TextUtils.isEmpty(currentConfig.getShareText()) ? "" : currentConfig.getShareText();
                String shareUrl = TextUtils.isEmpty(currentConfig.getShareUrl()) ? "" : currentConfig.getShareUrl();
                // A missing share text or URL leaves its part empty in the shared content.
                final String shareContent = shareText + "\n" + shareUrl;
                // Each of the four callbacks posts a session refresh and shares the same content.
                // The first two go to share targets and package names read from resources, then
                // WeChat through the main activity's API object, and the last to the system
                // chooser.
                DialogUtils.showShareDialog(getContext(), new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                        String[] whatsAppTargets = new String[]{getContext().getString(R.string.whatsapp_share_label_1), getContext().getString(R.string.whatsapp_share_label_2)};
                        ShareUtil.launchShareTargets(getContext(), whatsAppTargets, getContext().getString(R.string.whatsapp_package_name), shareContent);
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
                        String[] lineTargets = new String[]{getContext().getString(R.string.line_share_label)};
                        ShareUtil.launchShareTargets(getContext(), lineTargets, getContext().getString(R.string.line_package_name), shareContent);
                    }
                }, new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                        ShareUtil.shareTextChooser(getContext(), "", "", shareContent);
                    }
                }).show();
                break;
            case R.id.ivVideoThumbnail:
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                // When the thumbnail is showing, the cover, the network tip and the play icon are
                // hidden before playback is prepared, so they do not overlay the video.
                if (thumbnailView.getVisibility() == View.VISIBLE) {
                    coverLayout.setVisibility(View.GONE);
                    if (netTipView.getVisibility() == View.VISIBLE) {
                        netTipView.setVisibility(View.GONE);
                    }
                    if (playPauseView.getVisibility() == View.VISIBLE) {
                        playPauseView.setVisibility(View.INVISIBLE);
                    }
                }
                // Plays the current config's URL, which is the one last bound, including after a
                // list item switch.
                videoPlayer.prepareVideo(currentConfig.getVideoURL());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // The player may still be null if initView returned early for lack of a config.
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        // A thumbnail download that ends after this finds no handler and reports nothing.
        handler.removeCallbacksAndMessages(null);
        // Cleared so that report, which reads this field, sends nothing once the fragment is gone.
        handler = null;
        // The cache is cleared only when the page is closed with back while opened by id, or when
        // going home was confirmed.
        if (backPressed || isGoHomeConfirmed()) {
            MarketReviewCache.getInstance().clearData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused and full screen left whenever the fragment pauses, so the video is
        // not left playing behind other pages.
        if (videoPlayer != null) {
            videoPlayer.pause();
            videoPlayer.exitFullScreen();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the download's outcome to the handler, read once, since the download's thread may
     * report after onDestroy has cleared it; nothing is sent then.
     */
    private void report(int what) {
        Handler current = handler;
        if (current != null) {
            current.sendEmptyMessage(what);
        }
    }

    public void loadThumbnail(String url) {
        // Loading stays visible and the content hidden until the handler gets an outcome from
        // report. The handler then reverses all three changes, whether the download succeeded or
        // failed.
        getMainActivity().showLoading();
        warningLayout.setVisibility(View.INVISIBLE);
        scrollView.setVisibility(View.INVISIBLE);

        HttpUtils.getRequest(getActivity(), url, true, new TokenListener() {
            @Override
            public void onStart() {

                report(2);
            }

            @Override
            public void onFailure(Exception e) {


                report(2);
            }

            @Override
            public void onSuccess(Call call, Response response) {
                try {

                    InputStream inputStream = response.body().byteStream();
                    // decodeStream returns null for data it cannot decode. getWidth then throws,
                    // and the catch below reports a failure.
                    thumbnailBitmap = BitmapFactory.decodeStream(inputStream);
                    int width = thumbnailBitmap.getWidth();
                    int height = thumbnailBitmap.getHeight();
                    // The ratio is rounded half-up to one decimal. For example, a 1280×720 image
                    // gives 1.777…, which becomes 1.8.
                    BigDecimal decimal = new BigDecimal((double) width / height);
                    videoScale = decimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // Reported only after thumbnailBitmap and videoScale are both set, since the
                    // handler reads both.
                    report(1);
                } catch (Exception e) {
                    report(2);
                }
            }

            @Override
            public void onError(Request request, Exception e) {


                report(2);
            }

            @Override
            public void onException(Exception e) {


                report(2);
            }
        });
    }
}
