/*
 * Builds a four-tab market review screen: each tab holds a CategoryFragment page configured from a
 * CategoryBean, shown in a custom pager linked to a sliding tab strip. Base-fragment callbacks
 * drive it. initView binds the title bar and marks the "COMMENTARY" function in the left menu.
 * initData reads the requested category from the arguments and then builds the tabs. initListeners
 * wires the back button. An optional category key both selects the starting tab and is passed to
 * every page, and destroying the fragment clears the shared MarketReviewCache.
 */
package com.brilalix.com.marketreview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.marketreview.adapter.TabsPagerAdapter;
import com.brilalix.com.marketreview.bean.CategoryBean;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.marketreview.detail.CategoryFragment;
import com.brilalix.com.marketreview.view.CustomPageViewPager;
import com.brilalix.com.marketreview.view.PagerSlidingTabStrip;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;

import java.util.ArrayList;
import java.util.List;

public class MarketReviewFragment extends BaseFragment implements View.OnClickListener {

    private CustomPageViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TabsPagerAdapter pagerAdapter;
    private FrameLayout backButton;
    private List<String> tabTitles;
    private List<Fragment> tabFragments;
    /**
     * Requested category, taken from the "market_review_category" argument and replaced by the
     * "category" argument when that one is present; null means no tab is preselected.
     */
    private String categoryKey;

    private String categoryName;

    /**
     * Shows the go-home dialog as a side effect and always reports full screen to the caller.
     */
    @Override
    public boolean isFullScreen() {
        showGoHomeDialog();
        return true;
    }

    /**
     * tab布局
     */
    private void setupTabs() {
        // Title order must match the order the beans are added below, since the adapter pairs
        // titles and fragments by index.
        tabTitles = new ArrayList<>();
        tabFragments = new ArrayList<>();
        tabTitles.add(getString(R.string.investment_market));
        tabTitles.add(getString(R.string.fx));
        tabTitles.add(getString(R.string.stocks));
        tabTitles.add(getString(R.string.fund));
        List<CategoryBean> list = new ArrayList<>();
        // Each of the first three beans carries two sub-keys, such as a daily and a weekly key;
        // the fund bean uses the shorter constructor with only its key.
        CategoryBean houseviewBean = new CategoryBean("house_view_weekly", getString(R.string.category_everyday),
                getString(R.string.category_everyweekormonth), "house_view_daily", "house_view_weekly", false, false);
        CategoryBean fxBean = new CategoryBean("fx_weekly", getString(R.string.category_everyday),
                getString(R.string.category_everyweek), "fx_daily", "fx_weekly", true, false);
        CategoryBean stocksBean = new CategoryBean("Stocks", getString(R.string.stocks),
                getString(R.string.category_argument), "Stocks", "Warrants", false, false);
        CategoryBean fundBean = new CategoryBean("Funds", false);
        list.add(houseviewBean);
        list.add(fxBean);
        list.add(stocksBean);
        list.add(fundBean);
        // Both branches take the bean at the same index, so every page receives the same
        // categoryKey, or null, rather than a key of its own.
        for (int i = 0; i < list.size(); i++) {
            String typeName;
            CategoryBean categoryBean;
            if (categoryKey != null) {
                categoryBean = list.get(i);
                typeName = categoryKey;
            } else {
                categoryBean = list.get(i);
                typeName = null;
            }
            CategoryFragment categoryFragment = CategoryFragment.newInstance(categoryBean, typeName);
            tabFragments.add(categoryFragment);
        }
        pagerAdapter = new TabsPagerAdapter(getMainActivity().getSupportFragmentManager(), tabTitles, tabFragments);
        viewPager.setAdapter(pagerAdapter);
        // Matches the key to a tab index ignoring case, e.g. "FX_DAILY" or "fx_weekly" opens page
        // 1. An unmatched key leaves the pager on its default page. Pager and strip are moved
        // together so the indicator matches the shown page.
        if (categoryKey != null) {
            if (categoryKey.equalsIgnoreCase("house_view_daily")
                    || categoryKey.equalsIgnoreCase("house_view_weekly")) {
                viewPager.setCurrentPage(0, true);
                tabStrip.setSelectedPosition(0);
            } else if (categoryKey.equalsIgnoreCase("fx_daily")
                    || categoryKey.equalsIgnoreCase("fx_weekly")) {
                viewPager.setCurrentPage(1, true);
                tabStrip.setSelectedPosition(1);
            } else if (categoryKey.equalsIgnoreCase("Stocks")
                    || categoryKey.equalsIgnoreCase("Warrants")) {
                viewPager.setCurrentPage(2, true);
                tabStrip.setSelectedPosition(2);
            } else if (categoryKey.equalsIgnoreCase("Funds")) {
                viewPager.setCurrentPage(3, true);
                tabStrip.setSelectedPosition(3);
            }
        }

        tabStrip.setIndicatorColor(getResources().getColor(R.color.text_accent));
        tabStrip.setIndicatorHeight(8);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setShouldExpand(true);
        tabStrip.setTextColor(getResources().getColor(R.color.mainText));
        tabStrip.setUnderlineHeight(2);
        tabStrip.setUnderlineColor(getResources().getColor(R.color.dividerLine));
        // Linking the strip to the pager happens after the adapter is set, so the strip can read
        // the tab titles from it.
        tabStrip.setViewPager(viewPager);
        //监听大盘点击
        tabStrip.setOnMarKetClickListener(new PagerSlidingTabStrip.OnMarketClickListener() {
            @Override
            public void onMarketClick() {
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
            }
        });
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        viewPager = (CustomPageViewPager) view.findViewById(R.id.viewPager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.pst);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        backButton = (FrameLayout) view.findViewById(R.id.flBack);
        tvTitle.setText(R.string.market_review);
        // The same flag is set again in onHiddenChanged whenever the fragment is shown after being
        // hidden.
        AppConstants.isLoadedFlag = true;
        FunctionInfoBean functionInfoBean = new FunctionInfoBean();
        functionInfoBean.setCurrentFnId("COMMENTARY");
        functionInfoBean.setBackId("COMMENTARY");
        functionInfoBean.setSrcApp("");
        setLeftMenuVisible(true);
        applyFunctionInfo(functionInfoBean);
        getMainActivity().getLeftMenu().refreshSelectedConfig("COMMENTARY");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_marketreview_list;
    }

    @Override
    public void initData() {
        Bundle args = getArguments();
        if (null != args) {
            categoryKey = args.getString("market_review_category");
            categoryName = args.getString("category");
        }
        // A "category" argument wins over "market_review_category": with "Funds" and "fx_daily"
        // given, the FX tab is selected.
        if(categoryName != null){
            categoryKey = categoryName;
        }
        // setupTabs must run after the key is resolved, since it reads categoryKey for both the
        // pages and the starting tab.
        setupTabs();
        // The left-menu flag is cleared before the request, so the reload runs once per entry in
        // that mode; results arrive on this fragment's handler.
        if (getMainActivity().getLeftMenu().isMarketReviewMode()) {
            getMainActivity().getLeftMenu().setMarketReviewMode(false);
            getMainActivity().showLoading();
            ServerApi.getInstance().loadMarketReviews(getContext(), getHandler());
        }
        // Signals that a pending button action has finished once this screen's data setup is done.
        if (getMainActivity().isButtonActionRunning()) {
            EventBus.getInstance().post(new EventMessage("key_call_button_action_finish_js", ""));
        }
    }

    @Override
    public void initListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.flBack) {
            getMainActivity().goBackFragment(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cached review data lives in a singleton, so it outlives the fragment unless cleared
        // here.
        MarketReviewCache.getInstance().clearData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isHidden()) {
            AppConstants.isLoadedFlag = true;
        }
    }

}
