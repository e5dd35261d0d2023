/*
 * Shows one market-review category as a filtered list, with a tab pair, a row of all/article/video
 * buttons and a tappable disclaimer line. newInstance puts the category bean and an optional name
 * into the arguments. onCreateView then runs bindViews, initListeners and initData in that order,
 * so views and arguments exist before the adapter, disclaimer and cache hooks are set up. Every
 * tab or filter choice goes to the shared MarketReviewCache through applyFilter, and the cache
 * returns rows through the result listener, which refills the list that the adapter and the click
 * handler both index. The bean's day flag is shared state: the tabs and the initial selection set
 * it, and the load callback and item clicks read it to choose the side and the item type.
 */
package com.brilalix.com.marketreview.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.marketreview.constant.MarketReviewConstants;
import com.brilalix.com.marketreview.adapter.DynamicsAdapter;
import com.brilalix.com.marketreview.bean.CategoryBean;
import com.brilalix.com.marketreview.bean.ForeignExchangeBean;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoConfig;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.marketreview.disclaimer.DisclaimerClickListener;
import com.brilalix.com.marketreview.disclaimer.DisclaimerHelper;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the five tab and filter buttons and as the disclaimer
 * listener, so both kinds of tap are handled in this class.
 */
public class CategoryFragment extends BaseFragment implements View.OnClickListener, DisclaimerClickListener {
    /**
     * Argument keys that newInstance writes and bindViews reads, one for the category bean and one
     * for its optional name.
     */
    private static final String CATEGORY_BEAN_KEY = "category_key";
    private static final String CATEGORY_NAME_KEY = "category";
    private RecyclerView recyclerView;
    private TextView dayButton;
    private TextView weekOrMonthButton;
    private LinearLayout categoryLayout;
    private LinearLayout dateLayout;
    private TextView allButton;
    private TextView articleButton;
    private TextView videoButton;
    private TextView disclaimerText;

    /**
     * Rows shown by the adapter; created once in setupList and refilled in place by the result
     * listener, so a position from an item click indexes straight into it. Rows are cast to
     * ForeignExchangeBean in a foreign-exchange day view and to MarketReviewHasVideoConfig
     * otherwise.
     */
    private List<Object> items;
    private DynamicsAdapter adapter;
    /**
     * Category from the arguments; the tabs flip its day flag, and the load callback and item
     * clicks read it.
     */
    private CategoryBean category;

    private View dividerView;
    private ImageView noDataImage;
    private TextView noDataText;
    /**
     * Three link addresses, one per red disclaimer segment; replaced by buildUrls and by the stock
     * and argument tab switches, and left empty for categories that buildUrls doesn't name.
     */
    private ArrayList<String> linkUrls;


    /**
     * Parallel lists: the text segment at each index is drawn in the color at the same index.
     */
    private ArrayList<String> disclaimerTexts;
    private ArrayList<Integer> disclaimerColors;

    /**
     * Shared cache singleton, assigned at the end of initListeners and used from initData on.
     */
    private MarketReviewCache marketDataManager;
    /**
     * Name passed to newInstance, kept only when the constants flag was set; when it is null,
     * initData picks the start tab from the category bean instead.
     */
    private String categoryName;

    /**
     * Stores the bean as a Serializable and the name as a string in the arguments, which bindViews
     * unpacks when the view is created.
     */
    public static CategoryFragment newInstance(CategoryBean category, String categoryName) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(CATEGORY_BEAN_KEY, category);
        bundle.putString(CATEGORY_NAME_KEY, categoryName);
        categoryFragment.setArguments(bundle);
        return categoryFragment;
    }




    /**
     * Returns 0; the layout is inflated directly in onCreateView.
     */
    @Override
    public int getLayoutId() {
        return 0;
    }

    /**
     * Looks up every view the other methods touch and reads the arguments, so it must run first in
     * onCreateView, before applyCategory and setupList use these fields.
     */
    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        dayButton = view.findViewById(R.id.tvDay);
        weekOrMonthButton = view.findViewById(R.id.tvWeekOrMonth);
        dateLayout = view.findViewById(R.id.lltDate);
        dividerView = view.findViewById(R.id.viewDivider);
        categoryLayout = view.findViewById(R.id.lltCategory);
        allButton = view.findViewById(R.id.tvAll);
        articleButton = view.findViewById(R.id.tvArticle);
        videoButton = view.findViewById(R.id.tvVideo);
        disclaimerText = view.findViewById(R.id.tvDisclaimer);
        noDataImage = view.findViewById(R.id.ivNoData);
        noDataText = view.findViewById(R.id.tvNoData);



        // With no arguments, category stays null, and both applyCategory and the initial tab
        // selection in initData do nothing.
        Bundle bundle = getArguments();
        if (bundle != null) {
            category = (CategoryBean) bundle.getSerializable(CATEGORY_BEAN_KEY);
            // The category name is taken only once, then the flag is cleared
            if(MarketReviewConstants.IS_ENABLED){
                categoryName = bundle.getString(CATEGORY_NAME_KEY);
                MarketReviewConstants.IS_ENABLED = false;
            }
        }
    }

    /**
     * Matches the category name, ignoring case, against four names; each match adds its list view,
     * important warning and declare addresses in that order, all with the same fixed host prefix.
     * Any other name leaves the list empty.
     */
    private void buildUrls(CategoryBean category) {

        // Clearing first keeps a repeated call from growing the list past three entries.
        linkUrls.clear();

        if ("house_view_weekly".equalsIgnoreCase(category.getCatgoryName())) {
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.oversea_list_view_url));
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.oversea_list_view_important_warning_url));
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.oversea_list_view_declare_url));
        } else if ("fx_weekly".equalsIgnoreCase(category.getCatgoryName())) {
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_list_url));
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_list_important_warning_url));
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fx_list_declare_url));
        } else if ("Stocks".equalsIgnoreCase(category.getCatgoryName())) {
            linkUrls.add("https://www.bank.example"+LanguageUtil.getLocalizedString(getContext(), R.string.stock_listview_url));
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.stock_important_warning_url));
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.stock_declare_url));
        } else if ("Funds".equalsIgnoreCase(category.getCatgoryName())) {
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fund_listview_url));
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fund_important_warning_url));
            linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.fund_declare_url));
        }

    }

    /**
     * Resets the day flag to false. For every category except Funds it then shows the tab pair
     * with the bean's button labels; Funds hides the pair and its divider.
     */
    private void applyCategory() {
        if(category != null){
            category.setDay(false);
            if (!"Funds".equalsIgnoreCase(category.getCatgoryName())) {
                dateLayout.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);

                dayButton.setText(category.getLeftButtonName());
                weekOrMonthButton.setText(category.getRightButtonname());
            } else {
                dividerView.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
            }

            // setupDisclaimer must run before buildUrls because it allocates linkUrls, which
            // buildUrls then clears and fills.
            setupDisclaimer();
            buildUrls(category);
        }

    }

    /**
     * Builds six segments that alternate normal and red, and passes this fragment as the tap
     * listener, so taps arrive in onDisclaimerClick with the segment's position.
     */
    private void setupDisclaimer(){
        disclaimerTexts = new ArrayList<>();
        disclaimerColors = new ArrayList<>();

        // A fresh list replaces any earlier links; applyCategory fills it through buildUrls right
        // after this method returns.
        linkUrls = new ArrayList<>();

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

        DisclaimerHelper.bindDisclaimer(getContext(), disclaimerText, disclaimerTexts, disclaimerColors, this);
    }

    /**
     * Creates the row list and the adapter and routes item taps to detail screens; items must stay
     * the same list object that the result listener later refills.
     */
    private void setupList(){

        items = new ArrayList<>();
        adapter = new DynamicsAdapter(getContext(), items, category);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new DynamicsAdapter.DynamicsClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Posts the session refresh event before navigating, as onClick also does for
                // every button tap.
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", "") );
                MarketReviewHasVideoConfig config;
                Bundle bundle;
                // Rows in a foreign-exchange day view are ForeignExchangeBean and are routed by
                // their type string; all other rows are MarketReviewHasVideoConfig and are routed
                // by whether a video URL is present.
                if(category.isForeignExchange()){
                    if(category.isDay()){
                        ForeignExchangeBean model = (ForeignExchangeBean) items.get(position);
                        model.setClick(true);
                        String type = model.getType();
                        String id = model.getId();

                        // text opens the foreign-exchange screen with the prospect looked up by
                        // id; video and article look up the config by id, and video also marks
                        // that cached config as clicked. Any other type opens nothing.
                        if(type.equals("text")){
                            bundle = new Bundle();
                            bundle.putSerializable("market_dynamics_key",
                                    MarketReviewCache.getInstance().findProspectById(getContext(), id));
                            bundle.putSerializable("market_category_key", category);
                            getMainActivity().showFragment("MARKET__FOREIGN_EXCHANGE", bundle);
                        }else if(type.equals("video")){
                            config = MarketReviewCache.getInstance().findConfigById(getContext(), id);
                            config.setClick(true);
                            bundle = new Bundle();
                            bundle.putSerializable("market_dynamics_key",config);
                            bundle.putSerializable("market_category_key", category);
                            getMainActivity().showFragment("MARKET_VIDEO_REVIEW", bundle);
                        }else if(type.equals("article")){
                            bundle = new Bundle();
                            bundle.putSerializable("market_dynamics_key",
                                    MarketReviewCache.getInstance().findConfigById(getContext(), id));
                            bundle.putSerializable("market_category_key", category);
                            getMainActivity().showFragment("MARKET_REVIEW_ARTICLE", bundle);
                        }

                    }else{
                        MarketReviewHasVideoConfig model = (MarketReviewHasVideoConfig) items.get(position);
                        String id = model.getId();
                        model.setClick(true);
                        // A non-empty video URL opens the video screen, otherwise the article
                        // screen; both pass the config looked up by id rather than the tapped row.
                        if(!TextUtils.isEmpty(model.getVideoURL())){
                            bundle = new Bundle();
                            bundle.putSerializable("market_dynamics_key",
                                    MarketReviewCache.getInstance().findConfigById(getContext(), id));
                            bundle.putSerializable("market_category_key", category);
                            getMainActivity().showFragment("MARKET_VIDEO_REVIEW", bundle);
                        }else{
                            bundle = new Bundle();
                            bundle.putSerializable("market_dynamics_key",
                                    MarketReviewCache.getInstance().findConfigById(getContext(), id));
                            bundle.putSerializable("market_category_key", category);
                            getMainActivity().showFragment("MARKET_REVIEW_ARTICLE", bundle);
                        }
                    }

                }else{
                    MarketReviewHasVideoConfig model = (MarketReviewHasVideoConfig) items.get(position);
                    String id = model.getId();
                    model.setClick(true);
                    // Here the video case passes the tapped row itself, while the article case
                    // still looks the config up by id.
                    if(!TextUtils.isEmpty(model.getVideoURL())){
                        bundle = new Bundle();
                        bundle.putSerializable("market_dynamics_key", model);
                        bundle.putSerializable("market_category_key", category);
                        getMainActivity().showFragment("MARKET_VIDEO_REVIEW", bundle);
                    }else{
                        bundle = new Bundle();
                        bundle.putSerializable("market_dynamics_key",
                                MarketReviewCache.getInstance().findConfigById(getContext(), id));
                        bundle.putSerializable("market_category_key", category);
                        getMainActivity().showFragment("MARKET_REVIEW_ARTICLE", bundle);
                    }
                }
            }
        });

    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {

    }

    /**
     * Runs after bindViews and before initData: it applies the category to the header, builds the
     * list, then fetches the cache that initData registers its hooks on, and finally reports a
     * page view with fixed section labels.
     */
    @Override
    public void initListeners() {
        applyCategory();
        setupList();
        marketDataManager = MarketReviewCache.getInstance();

        AppUtils.getInstance().reportPage("MBA","COMMENTARY","MarketCommentPage");
    }

    /**
     * Wires the five buttons, registers the cache's load and result hooks, then chooses the start
     * tab and runs the first filter.
     */
    @Override
    public void initData() {
        dayButton.setOnClickListener(this);
        weekOrMonthButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        articleButton.setOnClickListener(this);

        // Once the cache finishes loading, it applies the left-hand day filter if the daily tab is
        // chosen, and otherwise the right-hand, non-day filter; the fund tab, which has no sides,
        // applies its own.
        marketDataManager.setCallback(new MarketReviewCache.OnLoadedListener() {
            @Override
            public void onLoaded() {
                if (category.isDay()) {
                    marketDataManager.applyFilter(getContext(),
                            category.getLeftCatrgoryName(),
                            category.isForeignExchange(),
                            true, "");
                    return;
                }
                marketDataManager.applyFilter(getContext(),
                        category.getRightCatrgoryName() == null ? category.getCatgoryName() : category.getRightCatrgoryName(),
                        category.isForeignExchange(),
                        false, "");
            }
        });

        marketDataManager.setListener(new MarketReviewCache.ResultListener() {

            @Override
            public void onResult(List<Object> result) {
                // Clears before adding so that each result replaces the previous one; a null or
                // empty result leaves the list empty and shows the no-data image and text in place
                // of the list.
                items.clear();

                if (result != null && result.size() > 0) {
                    items.addAll(result);
                }

                if (items.size() == 0) {
                    noDataImage.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    noDataImage.setVisibility(View.GONE);
                    noDataText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Sets the adapter's selected position to -1 before redrawing the new rows.
                adapter.setSelectedPosition(-1);
                adapter.notifyDataSetChanged();
            }
        });

        // Pick the initial tab from the passed category name, or from the category itself
        if (null != category) {
            // A non-null name that matches none of the three branches runs no filter here.
            if (categoryName != null) {
                // Lowercasing lets a name such as fx_weekly match the weekly suffix. Weekly names
                // and Warrants highlight the right tab, hide the type row and filter the right
                // category with the day flag off, which applyCategory has already set.
                if (categoryName.toLowerCase().endsWith("weekly") || "Warrants".equalsIgnoreCase(categoryName)) {
                    dayButton.setBackgroundResource(R.drawable.background_left_border);
                    weekOrMonthButton.setBackgroundResource(R.drawable.background_right_red_border);

                    dayButton.setTextColor(getResources().getColor(R.color.colorRed));
                    weekOrMonthButton.setTextColor(getResources().getColor(R.color.white));

                    categoryLayout.setVisibility(View.GONE);
                    marketDataManager.applyFilter(getContext(),
                            category.getRightCatrgoryName(),
                            category.isForeignExchange(),
                            false, "");

                } else if (categoryName.toLowerCase().endsWith("daily") || "Stocks".equalsIgnoreCase(categoryName)) {
                    // Daily names and Stocks highlight the left tab. For example, fx_daily ends
                    // with daily, so it shows the type row, sets the day flag and filters the left
                    // category as a day view; Stocks uses the same left category but turns the day
                    // flag off and hides the row.
                    dayButton.setBackgroundResource(R.drawable.background_left_red_border);
                    weekOrMonthButton.setBackgroundResource(R.drawable.background_right_border);

                    dayButton.setTextColor(getResources().getColor(R.color.white));
                    weekOrMonthButton.setTextColor(getResources().getColor(R.color.colorRed));

                    if (categoryName.toLowerCase().endsWith("daily")) {
                        categoryLayout.setVisibility(View.VISIBLE);
                        category.setDay(true);
                        marketDataManager.applyFilter(getContext(),
                                category.getLeftCatrgoryName(),
                                category.isForeignExchange(),
                                true, "");
                    } else {
                        categoryLayout.setVisibility(View.GONE);
                        category.setDay(false);
                        marketDataManager.applyFilter(getContext(),
                                category.getLeftCatrgoryName(),
                                category.isForeignExchange(),
                                false, "");
                    }

                } else if ("Funds".equalsIgnoreCase(categoryName)) {
                    // Funds has no tab pair, so it filters by the category's own name.
                    categoryLayout.setVisibility(View.GONE);
                    marketDataManager.applyFilter(getContext(),
                            category.getCatgoryName(),
                            category.isForeignExchange(),
                            false, "");

                }
            } else {
                // Without a name, nothing is filtered until the cache has loaded; the load
                // callback registered above then applies the filter that matches the day flag,
                // which applyCategory left false.
                if (!marketDataManager.isLoaded()) {
                    return;
                }

                if ("Funds".equalsIgnoreCase(category.getCatgoryName())) {
                    categoryLayout.setVisibility(View.GONE);
                    marketDataManager.applyFilter(getContext(),
                            category.getCatgoryName(),
                            category.isForeignExchange(),
                            false, "");

                } else {
                    // If the left button carries the everyday label, the right tab starts selected
                    // with the right category. Otherwise the left tab starts selected but is still
                    // filtered as a non-day view. In both cases the type row stays hidden.
                    if (getString(R.string.category_everyday).equals(category.getLeftButtonName())) {

                        dayButton.setBackgroundResource(R.drawable.background_left_border);
                        weekOrMonthButton.setBackgroundResource(R.drawable.background_right_red_border);

                        dayButton.setTextColor(getResources().getColor(R.color.colorRed));
                        weekOrMonthButton.setTextColor(getResources().getColor(R.color.white));

                        categoryLayout.setVisibility(View.GONE);

                        marketDataManager.applyFilter(getContext(),
                                category.getRightCatrgoryName(),
                                category.isForeignExchange(),
                                false, "");

                    } else {
                        dayButton.setBackgroundResource(R.drawable.background_left_red_border);
                        weekOrMonthButton.setBackgroundResource(R.drawable.background_right_border);

                        dayButton.setTextColor(getResources().getColor(R.color.white));
                        weekOrMonthButton.setTextColor(getResources().getColor(R.color.colorRed));

                        categoryLayout.setVisibility(View.GONE);


                        marketDataManager.applyFilter(getContext(),
                                category.getLeftCatrgoryName(),
                                category.isForeignExchange(),
                                false, "");

                    }
                }

            }
        }


    }

    /**
     * Returns the live bean, so callers see the day flag as the tabs last set it.
     */
    public CategoryBean getCategory(){
        return this.category;
    }

    /**
     * The day tab and the three type buttons all filter the left category with the day flag on;
     * the week-or-month tab filters the right category with it off.
     */
    @Override
    public void onClick(View v) {
        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", "") );
        switch (v.getId()){
            case R.id.tvDay:
                // Only foreign-exchange categories show the all/article/video row on the day tab.
                if(category.isForeignExchange()){
                    categoryLayout.setVisibility(View.VISIBLE);
                }
                category.setDay(true);
                // If the left label is the stocks string, the disclaimer links switch to the stock
                // set; any other label keeps the current links.
                if(getString(R.string.stocks).equalsIgnoreCase(category.getLeftButtonName())){
                    linkUrls.clear();
                    linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.stock_listview_url));
                    linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.stock_important_warning_url));
                    linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.stock_declare_url));
                }
                dayButton.setBackground(getResources().getDrawable(R.drawable.background_left_red_border));
                weekOrMonthButton.setBackground(getResources().getDrawable(R.drawable.background_right_border));
                dayButton.setTextColor(getResources().getColor(R.color.white));
                weekOrMonthButton.setTextColor(getResources().getColor(R.color.colorRed));
                marketDataManager.applyFilter(getContext(),
                        category.getLeftCatrgoryName(),
                        category.isForeignExchange(), true, "");
                break;
            case R.id.tvWeekOrMonth:
                categoryLayout.setVisibility(View.GONE);
                category.setDay(false);
                // In the same way, an argument label on the right tab swaps in the argument link
                // set.
                if(getString(R.string.category_argument).equalsIgnoreCase(category.getRightButtonname())){
                    linkUrls.clear();
                    linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.argument_listview_url));
                    linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.argument_important_url));
                    linkUrls.add("https://www.bank.example" + LanguageUtil.getLocalizedString(getContext(), R.string.argument_declare_url));

                }
                dayButton.setBackground(getResources().getDrawable(R.drawable.background_left_border));
                weekOrMonthButton.setBackground(getResources().getDrawable(R.drawable.background_right_red_border));
                dayButton.setTextColor(getResources().getColor(R.color.colorRed));
                weekOrMonthButton.setTextColor(getResources().getColor(R.color.white));
                marketDataManager.applyFilter(getContext(),
                        category.getRightCatrgoryName(),
                        category.isForeignExchange(), false, "");
                break;
            // Each type button turns itself red and the other two light red, then refilters the
            // left day view with an empty key, filter_only_text or filter_only_video.
            case R.id.tvAll:
                allButton.setTextColor(getResources().getColor(R.color.colorRed));
                articleButton.setTextColor(getResources().getColor(R.color.colorLightRed));
                videoButton.setTextColor(getResources().getColor(R.color.colorLightRed));
                marketDataManager.applyFilter(getContext(),
                        category.getLeftCatrgoryName(),
                        category.isForeignExchange(), true, "");
                break;
            case R.id.tvArticle:
                articleButton.setTextColor(getResources().getColor(R.color.colorRed));

                allButton.setTextColor(getResources().getColor(R.color.colorLightRed));
                videoButton.setTextColor(getResources().getColor(R.color.colorLightRed));
                marketDataManager.applyFilter(getContext(),
                        category.getLeftCatrgoryName(),
                        category.isForeignExchange(), true, "filter_only_text");
                break;
            case R.id.tvVideo:
                videoButton.setTextColor(getResources().getColor(R.color.colorRed));

                allButton.setTextColor(getResources().getColor(R.color.colorLightRed));
                articleButton.setTextColor(getResources().getColor(R.color.colorLightRed));
                marketDataManager.applyFilter(getContext(),
                        category.getLeftCatrgoryName(),
                        category.isForeignExchange(), true, "filter_only_video");
                break;
        }
    }

    /**
     * Inflates the page layout and runs setup in the fixed order bindViews, initListeners,
     * initData, so every listener is in place before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_marketreview_page, container, false);
        bindViews(view);
        initListeners();
        initData();

        return view;
    }

    /**
     * Only delegates to the superclass, as setUserVisibleHint below does too.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Opens the link for the tapped segment in a web overlay dialog. For example, position 3 gives
     * index 1, the important warning address that buildUrls adds second.
     */
    @Override
    public void onDisclaimerClick(int position) {
        Bundle bundle = new Bundle();
        // Links sit at every second text segment, so two positions map to one url
        bundle.putString("url", linkUrls.get(position/2));

        DialogUtils.showWebOverlayDialog(this, bundle).show();
    }
}
