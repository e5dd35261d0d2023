/*
 * A drop-down filter bar with two tabs. The category tab shows a left list of categories and a
 * right list of the chosen category's entries; the feature tab shows a multi-select feature list
 * with a select-all row and a search button. A tap on a tab header only records filterPosition and
 * passes it to OnFilterClickListener, which is expected to call toggleTab to open, switch or close
 * the panel; close() collapses it and turns the arrows back. bindData must run before toggleTab,
 * because showCategoryList reads filterData's categories and showFeatureList works on the cloned
 * features list. Category choices reach onCategoryItemClick after a 200 ms delay, and feature
 * choices reach onFeatureConfirm, with their per-feature flags also stored in BaseApplication so a
 * later bindData restores them.
 */
package com.brilalix.com.widget.filterview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.branch.BranchFragment;
import com.brilalix.com.db.model.FeatureData;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.widget.filterview.adapter.CategoryAdapter;
import com.brilalix.com.widget.filterview.adapter.FeatureAdapter;
import com.brilalix.com.widget.filterview.adapter.FilterEntityAdapter;
import com.brilalix.com.widget.filterview.adapter.SimpleListAdapter;
import com.brilalix.com.widget.filterview.model.FilterData;
import com.brilalix.com.widget.filterview.model.FilterEntity;
import com.brilalix.com.widget.filterview.model.FilterTwoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down filter bar with a category tab (two linked lists) and a feature tab (multi-select list).
 */
public class FilterView extends LinearLayout implements View.OnClickListener {

    /**
     * Tab indices passed to toggleTab and onFilterClick; only TAB_CATEGORY and TAB_FILTER have
     * branches in toggleTab and in the arrow helpers.
     */
    public static final int TAB_CATEGORY = 0;
    public static final int TAB_SORT = 1;
    public static final int TAB_FILTER = 2;

    private Context context;
    private Activity activity;
    private Fragment fragment;
    /**
     * filterPosition is the header last tapped, set in onClick before the listener is told;
     * selectedTab is the tab whose panel is open. close() resets both to -1.
     */
    private int filterPosition = -1;
    private int selectedTab = -1;

    /**
     * True from toggleTab opening a panel until close(); while true, the mask and content panel
     * are visible.
     */
    private boolean expanded = false;
    /**
     * Compared against "ATM_CENTRE" to decide whether a preset selectedFeature locks the feature
     * list. It starts empty so those equals calls have a non-null receiver until setServiceType is
     * called.
     */
    private String serviceType = "";
    private FilterData filterData;
    private CategoryAdapter categoryAdapter;
    private SimpleListAdapter sortAdapter;
    private SimpleListAdapter filterAdapter;
    private FilterEntityAdapter filterEntityAdapter;
    /**
     * selectedCategory and selectedFilter are the rows highlighted now; lastCategory and
     * lastFilter record the last filter-entry tap and win over everything else when the category
     * tab reopens.
     */
    private FilterTwoEntity selectedCategory;
    private FilterEntity selectedFilter;
    private FilterTwoEntity lastCategory;
    private FilterEntity lastFilter;
    /**
     * Keys handed to the adapters' setSelectedKey to highlight rows; setSelectedKeys can preset
     * them before the panel is first shown.
     */
    private String selectedCategoryKey;
    private String selectedFilterKey;
    private FilterEntity tempFilter;
    private FilterEntity pendingFilter;
    private int pendingIndex;

    /**
     * Built from per-item clones of filterData's features by cloneFeatureList; the feature adapter
     * is created over this list.
     */
    private List<FeatureData> features = new ArrayList<>();
    /**
     * One Boolean per feature holding the last confirmed selection, or the one restored from
     * BaseApplication. setFeatureView(true) applies it to the adapter, which drops unconfirmed
     * toggles.
     */
    private List<Boolean> selectedFlags = new ArrayList<>();
    /**
     * Copy of selectedFlags taken after each search confirm, and reset to all true by
     * resetSelectionFlags.
     */
    private List<Boolean> savedFlags = new ArrayList<>();
    private FeatureAdapter featureAdapter;
    /**
     * When set, the feature tab shows only this feature as selected. Unless serviceType is
     * "ATM_CENTRE", the item and select-all listeners are not installed, so the user cannot change
     * it.
     */
    private FeatureData selectedFeature;
    /**
     * When true, each filter-entry tap in the category tab reselects every feature before the
     * listener is notified.
     */
    private boolean resetFeatureList = true;

    TextView categoryTitle;
    ImageView categoryArrow;
    TextView filterTitle;
    ImageView filterArrow;
    LinearLayout categoryLayout;
    LinearLayout filterLayout;
    ListView leftList;
    ListView rightList;
    LinearLayout headLayout;
    /**
     * Drop-down panel holding the category lists and the feature list; it is hidden until
     * toggleTab opens it.
     */
    LinearLayout contentListView;
    LinearLayout listLayout;
    /**
     * Background shown behind the open panel; a click on it closes the panel through onClick.
     */
    View maskBg;

    LinearLayout featureLayout;
    RelativeLayout selectAllLayout;
    ImageView selectAllIcon;
    ListView featureList;
    Button searchButton;
    CheckBox checkBox;

    View headerView;

    private OnFilterClickListener onFilterClickListener;
    private OnItemCategoryClickListener onItemCategoryClickListener;
    private OnItemSortClickListener onItemSortClickListener;
    private OnItemFilterClickListener onItemFilterClickListener;

    /**
     * Both constructors inflate the layout into this view and wire the header and mask listeners.
     */
    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Passing this as root attaches the layout's children directly to this LinearLayout, so
        // findViews can look them up right after.
        LayoutInflater.from(context).inflate(R.layout.view_filter_layout, this);
        findViews();
        setListeners();
    }

    private void findViews() {
        categoryTitle = findViewById(R.id.tv_category_title);
        categoryArrow = findViewById(R.id.iv_category_arrow);
        filterTitle = findViewById(R.id.tv_filter_title);
        filterArrow = findViewById(R.id.iv_filter_arrow);
        categoryLayout = findViewById(R.id.ll_category);
        filterLayout = findViewById(R.id.ll_filter);

        leftList = findViewById(R.id.lv_left);
        rightList = findViewById(R.id.lv_right);
        headLayout = findViewById(R.id.ll_head_layout);
        contentListView = findViewById(R.id.ll_content_list_view);
        listLayout = findViewById(R.id.llList);

        featureLayout = findViewById(R.id.lltFeature);
        selectAllLayout = findViewById(R.id.rltSelectAll);
        selectAllIcon = findViewById(R.id.ivSelectAll);
        featureList = findViewById(R.id.lvFeature);
        searchButton = findViewById(R.id.btnSearch);

        maskBg = findViewById(R.id.view_mask_bg);

        // The bar starts collapsed: only the header row is visible until toggleTab runs.
        maskBg.setVisibility(GONE);
        contentListView.setVisibility(GONE);
    }

    private void setListeners() {
        categoryLayout.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        maskBg.setOnClickListener(this);
        // Consuming every touch on the panel keeps taps on its empty areas from falling through to
        // the mask, which would close it.
        contentListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Puts both headers back to the normal text color and down-arrow image; toggleTab then
     * recolors the opened tab.
     */
    public void resetTabColors() {
        categoryTitle.setTextColor(context.getResources().getColor(R.color.text_normal));
        categoryArrow.setImageResource(R.mipmap.pre_menu_arrow_down);
        filterTitle.setTextColor(context.getResources().getColor(R.color.text_normal));
        filterArrow.setImageResource(R.mipmap.pre_menu_arrow_down);
    }

    /**
     * A tap on the open tab closes the panel. A tap on the other tab while open closes, then
     * recurses once with expanded now false to open it. Example: with category open,
     * toggleTab(TAB_FILTER) runs close(), then opens the filter tab.
     */
    public void toggleTab(int index) {
        if (expanded && selectedTab == index) {
            close();
            return;
        }

        if (expanded && selectedTab != index) {
            close();
            toggleTab(index);
            return;
        }

        if (!expanded) {
            maskBg.setVisibility(VISIBLE);
            contentListView.setVisibility(VISIBLE);
        }

        expanded = true;
        resetTabColors();
        // The previous tab's arrow turns back up and the new tab's arrow turns 180 degrees;
        // setFillAfter keeps the turned arrow after the animation ends.
        closeTabArrow(selectedTab);
        openTabArrow(index);
        selectedTab = index;

        switch (index) {
            case TAB_CATEGORY:
                categoryTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                categoryArrow.setImageResource(R.mipmap.pre_menu_arrow_down);
                showCategoryList();
                break;
            case TAB_FILTER:
                filterTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                filterArrow.setImageResource(R.mipmap.pre_menu_arrow_down);
                showFeatureList();
                break;
        }
    }

    /**
     * Stores the host fragment and data, then clones the features with every one selected. Flags
     * saved in BaseApplication by an earlier confirm then replace selectedFlags. They reach the
     * adapter only when the feature tab opens with setFeatureView(true); savedFlags stays all
     * true.
     */
    public void bindData(Fragment fragment, FilterData data) {
        this.fragment = fragment;
        this.filterData = data;
        initFeatureData();
        if (((BaseApplication)context.getApplicationContext()).getBooleanFlags() != null && ((BaseApplication)context.getApplicationContext()).getBooleanFlags().size() > 0){
            selectedFlags.clear();
            for (Boolean flag : ((BaseApplication)context.getApplicationContext()).getBooleanFlags()){
                // The ternary unboxes each stored value, so a null entry in the stored list would
                // throw NullPointerException here.
                selectedFlags.add(flag ? true: false);
            }
        }
    }

    /**
     * The category key is only used when neither lastCategory nor selectedCategory is set, and the
     * filter key only when lastFilter is null.
     */
    public void setSelectedKeys(String categoryKey, String filterKey) {
        this.selectedCategoryKey = categoryKey;
        this.selectedFilterKey = filterKey;
    }

    public void reset() {
        resetTabColors();
        close();
    }

    /**
     * Needs filterData with at least one category, since every fallback uses get(0). The category
     * to show is resolved in this order: lastCategory, then the current selectedCategory, then a
     * match on selectedCategoryKey, then the first category.
     */
    private void showCategoryList() {
        featureLayout.setVisibility(GONE);
        searchButton.setVisibility(GONE);
        listLayout.setVisibility(VISIBLE);
        rightList.setBackgroundColor(context.getResources().getColor(R.color.font_black_7));

        // Provisional height of 45 dp per category row, for example 4 categories give 180 dp. The
        // global layout listener below replaces it with the left list's measured height.
        LinearLayout.LayoutParams listLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(context, 45) * filterData.getCategory().size());
        listLayout.setLayoutParams(listLayoutParams);

        categoryAdapter = new CategoryAdapter(context, filterData.getCategory());
        leftList.setAdapter(categoryAdapter);

        if (lastCategory != null) {
            selectedCategory = lastCategory;
            selectedCategoryKey = lastCategory.getKey();
        } else if (selectedCategory != null) {
            selectedCategoryKey = selectedCategory.getKey();
        } else if (!TextUtils.isEmpty(selectedCategoryKey)) {
            // The loop does not break, so with duplicate keys the last match wins; a match also
            // becomes lastCategory.
            for (FilterTwoEntity item : filterData.getCategory()) {
                if (item.getKey().equals(selectedCategoryKey)) {
                    selectedCategory = item;
                    lastCategory = selectedCategory;
                }
            }
            // A key that matches no category falls back to the first one.
            if (selectedCategory == null) {
                selectedCategory = filterData.getCategory().get(0);
                selectedCategoryKey = selectedCategory.getKey();
            }
        } else {
            selectedCategory = filterData.getCategory().get(0);
            selectedCategoryKey = selectedCategory.getKey();
        }

        categoryAdapter.setSelectedKey(selectedCategoryKey);

        // The listener removes itself on its first call, so listLayout is resized once per
        // showCategoryList, after leftList has been measured.
        leftList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                leftList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        leftList.getMeasuredHeight()
                );
                listLayout.setLayoutParams(listLayoutParams);
            }
        });

        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a category only rebuilds the right list and clears the filter
                // highlight. Nothing is reported and lastCategory is unchanged until an entry on
                // the right is tapped.
                selectedCategory = filterData.getCategory().get(position);
                selectedCategoryKey = selectedCategory.getKey();
                categoryAdapter.setSelectedKey(selectedCategoryKey);
                filterEntityAdapter = new FilterEntityAdapter(context, selectedCategory.getList());
                rightList.setAdapter(filterEntityAdapter);

                selectedFilterKey = null;
                filterEntityAdapter.setSelectedKey(selectedFilterKey);

            }
        });

        if (headerView != null) {
            rightList.removeHeaderView(headerView);
        }

        // The right list first shows the entries of the category resolved above.
        filterEntityAdapter = new FilterEntityAdapter(context, selectedCategory.getList());
        rightList.setAdapter(filterEntityAdapter);
        rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // tapping the already selected filter again deselects it
                if (lastFilter != null && selectedFilter.getKey().equals(selectedCategory.getList().get(position).getKey())) {
                    // Only lastFilter and the key are cleared; selectedFilter keeps the entry, and
                    // it is the value passed to onCategoryItemClick below.
                    lastFilter = null;
                    selectedFilterKey = null;
                } else {
                    selectedFilter = lastFilter = selectedCategory.getList().get(position);
                    selectedFilterKey = selectedFilter.getKey();
                }
                filterEntityAdapter.setSelectedKey(selectedFilterKey);
                // Recorded on every entry tap so reopening the tab returns to this category even
                // after browsing others.
                lastCategory = selectedCategory;
                if (onItemCategoryClickListener != null) {
                    if (resetFeatureList) {
                        // Reselects all features and sets both flag lists to all true, so a
                        // category change drops any earlier feature choice.
                        resetSelectionFlags();
                    }

                    // The loading indicator appears at once, while the callback itself waits 200
                    // ms.
                    if (fragment instanceof BranchFragment) {
                        BranchFragment branchFragment = (BranchFragment) fragment;
                        branchFragment.showLoading();
                    }

                    // Posted after a 200 ms delay, so it fires after close() below has hidden the
                    // panel. It reads selectedCategory and selectedFilter when it runs, not when
                    // it is posted.
                    rightList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onItemCategoryClickListener.onCategoryItemClick(selectedCategory, selectedFilter);
                        }
                    }, 200);
                }
                // The panel closes on every entry tap, whether or not a listener is set.
                close();
            }
        });

        if (lastFilter != null) {
            selectedFilterKey = lastFilter.getKey();
            // Posted so the scroll happens after the new adapter's rows exist; indexOf finds
            // lastFilter through FilterEntity's equals.
            rightList.post(new Runnable() {
                @Override
                public void run() {
                    rightList.setSelection(selectedCategory.getList().indexOf(lastFilter));
                }
            });
        } else if (!TextUtils.isEmpty(selectedFilterKey)) {
            // No break, so the last entry with a matching key wins; with no match, selectedFilter
            // keeps its old value.
            for (FilterEntity item : selectedCategory.getList()) {
                if (item.getKey().equals(selectedFilterKey)) {
                    selectedFilter = item;
                }
            }
        }

        filterEntityAdapter.setSelectedKey(selectedFilterKey);
    }

    /**
     * The first call, when featureAdapter is still null, sizes the panel and creates the adapter
     * and listeners; later calls only reapply the selection. If setFeatureAdapter supplied an
     * adapter earlier, the setup branch is skipped.
     */
    private void showFeatureList() {
        listLayout.setVisibility(GONE);
        featureLayout.setVisibility(VISIBLE);
        searchButton.setVisibility(VISIBLE);

        if (featureAdapter == null) {
            // Half the screen height minus the button, for example 1920 / 2 - 144 = 816 px. The
            // button may not be measured yet on first show, so the layout listener below
            // recomputes it once after layout.
            LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtils.getScreenHeight(context) / 2 - searchButton.getMeasuredHeight()
            );
            featureLayout.setLayoutParams(listLayoutParams);

            featureLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    featureLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DisplayUtils.getScreenHeight(context) / 2 - searchButton.getMeasuredHeight()
                    );
                    featureLayout.setLayoutParams(listLayoutParams);
                }
            });

            featureAdapter = new FeatureAdapter(context, features);
            featureList.setAdapter(featureAdapter);

            // The search button reports the adapter's selected features and flags, keeps a copy in
            // savedFlags and in BaseApplication for later bindData calls, then closes. It does
            // nothing when no category listener is set.
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemCategoryClickListener != null && featureAdapter != null){
                        List<FeatureData> result = new ArrayList<>();
                        result = featureAdapter.getSelectedFeatures();
                        selectedFlags = featureAdapter.getSelectionFlags();
                        onItemCategoryClickListener.onFeatureConfirm(result);
                        savedFlags.clear();
                        savedFlags.addAll(selectedFlags);
                        ((BaseApplication)context.getApplicationContext()).setBooleanFlags(selectedFlags);
                        close();
                    }
                }
            });

            // With a preset feature and any service type other than "ATM_CENTRE", the method
            // returns here, before the item and select-all listeners exist, so the list stays
            // fixed to that feature.
            if (selectedFeature != null){
                syncFeatureSelection();
                setFeatureView(false);
                if (!serviceType.equals("ATM_CENTRE")){
                    return;
                }
            }

            featureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                    // The selectedFeature condition repeats the lock, so taps change nothing while
                    // a preset feature is shown outside "ATM_CENTRE". A tap toggles one item, and
                    // setFeatureView(false) then recounts it.
                    if (featureAdapter != null && featureAdapter.getList() != null && featureAdapter.getList().get(position) != null
                            && (selectedFeature == null || serviceType.equals("ATM_CENTRE"))){
                        boolean isSelected = featureAdapter.getList().get(position).isSelected();
                        featureAdapter.getList().get(position).setSelected(!isSelected);
                        featureAdapter.notifyDataSetChanged();
                        setFeatureView(false);
                    }
                }
            });
            selectAllLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (featureAdapter != null && featureAdapter.getList() != null){
                        boolean isSelected = false;
                        // The tag holds the select-all state written by setFeatureView, which runs
                        // in this same call before any tap is possible, so the Boolean cast always
                        // finds a value. Tapping flips it and applies the new state to every item.
                        if ((boolean)view.getTag()){
                            isSelected = false;
                            view.setTag(false);
                        } else {
                            isSelected = true;
                            view.setTag(true);
                        }
                        setAllSelected(isSelected, featureAdapter.getList());
                        setFeatureView(false);
                    }
                }
            });
            // With a preset feature under "ATM_CENTRE", the sync already ran above; returning here
            // keeps setFeatureView(true) below from replacing the preset with the saved flags.
            if (selectedFeature != null){
                return;
            }
        }

        // On later opens the preset feature is applied again, overriding toggles left from the
        // previous open.
        if (selectedFeature != null){
            syncFeatureSelection();
            setFeatureView(false);
            if (!serviceType.equals("ATM_CENTRE")){
                return;
            }
        }
        // Restores the last confirmed flags, so toggles made without pressing search are dropped
        // when the tab reopens.
        setFeatureView(true);
    }

    /**
     * Without data or a feature list, features and both flag lists keep their previous contents.
     */
    private void initFeatureData() {
        if (filterData != null && filterData.getFeatureList() != null){
            features = cloneFeatureList(filterData.getFeatureList());
            resetSelectionFlags();
        }
    }

    /**
     * Selects only the feature whose id matches selectedFeature and clears the rest. The list and
     * select-all row are then made clickable only for "ATM_CENTRE".
     */
    private void syncFeatureSelection() {
        for (FeatureData feature : features){
            if (feature.getId() == selectedFeature.getId()){
                feature.setSelected(true);
            } else {
                feature.setSelected(false);
            }
        }
        featureAdapter.notifyDataSetChanged();
        if (!serviceType.equals("ATM_CENTRE")){
            featureList.setClickable(false);
            selectAllLayout.setClickable(false);
        } else {
            featureList.setClickable(true);
            selectAllLayout.setClickable(true);
        }
    }

    /**
     * Marks every feature selected and fills both flag lists with one true per feature; an empty
     * or null list leaves both flag lists empty.
     */
    private void resetSelectionFlags() {
        selectedFlags.clear();
        savedFlags.clear();
        if (features != null && features.size() > 0) {
            for (FeatureData feature : features){
                feature.setSelected(true);
                selectedFlags.add(true);
                savedFlags.add(true);
            }
        }
    }

    /**
     * With isSaved true, selectedFlags are applied through applySelection and its returned count
     * is used; otherwise the adapter's current count is used. Search is enabled only for at least
     * one selection. Select-all is highlighted only when every row is selected, so an empty list
     * shows it highlighted with search disabled.
     */
    private void setFeatureView(boolean isSaved) {
        int selectedNum = 0;
        if (isSaved){
            selectedNum = featureAdapter.applySelection(selectedFlags);
        } else {
            selectedNum = featureAdapter.getSelectedCount();
        }
        featureAdapter.notifyDataSetChanged();
        if (selectedNum == 0){
            searchButton.setClickable(false);
            searchButton.setBackgroundResource(R.drawable.shape_button_disable);
        } else {
            searchButton.setClickable(true);
            searchButton.setBackgroundResource(R.drawable.shape_button_enable);
        }
        if (selectedNum == featureAdapter.getList().size()){
            selectAllLayout.setTag(true);
            selectAllIcon.setImageResource(R.drawable.tick_button_highlight);
        } else {
            selectAllLayout.setTag(false);
            selectAllIcon.setImageResource(R.drawable.tick_button);
        }
    }

    /**
     * Turns back both the tapped and the opened tab's arrows, then clears both indices. When
     * already closed, both are -1 and the arrow helpers receive null and do nothing.
     */
    public void close() {
        expanded = false;
        resetTabColors();
        closeTabArrow(filterPosition);
        closeTabArrow(selectedTab);
        filterPosition = -1;
        selectedTab = -1;
        if (rightList.getHeaderViewsCount() > 0) {
            if (headerView != null) {
                rightList.removeHeaderView(headerView);
            }
        }
        maskBg.setVisibility(GONE);
        contentListView.setVisibility(GONE);
    }

    /**
     * Clears only the highlighted key. lastFilter and selectedFilter stay, so the next
     * showCategoryList restores the key from lastFilter.
     */
    public void clearSelection() {
        if (filterEntityAdapter != null) {
            selectedFilterKey = null;
            filterEntityAdapter.setSelectedKey(selectedFilterKey);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isResetFeatureList() {
        return resetFeatureList;
    }

    public FeatureAdapter getFeatureAdapter(){
        return featureAdapter;
    }

    public FilterData getFilterData() {
        return filterData;
    }

    public int getFilterPosition() {
        return filterPosition;
    }

    public String getServiceType() {
        return serviceType;
    }

    /**
     * Header taps do not open panels themselves; they record the tab and leave opening to the
     * listener. With no listener set, nothing opens, while a mask tap always closes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_category:
                filterPosition = TAB_CATEGORY;
                if (onFilterClickListener == null) {
                    return;
                }
                onFilterClickListener.onFilterClick(filterPosition);
                break;
            case R.id.ll_filter:
                filterPosition = TAB_FILTER;
                if (onFilterClickListener == null) {
                    return;
                }
                onFilterClickListener.onFilterClick(filterPosition);
                break;
            case R.id.view_mask_bg:
                close();
                break;
        }
    }

    /**
     * Once an adapter is set this way, the next showFeatureList treats setup as done and installs
     * no button, item or select-all listeners.
     */
    public void setFeatureAdapter(FeatureAdapter featureAdapter) {
        this.featureAdapter = featureAdapter;
    }

    public void setOnFilterClickListener(OnFilterClickListener onFilterClickListener) {
        this.onFilterClickListener = onFilterClickListener;
    }

    public void setOnItemCategoryClickListener(OnItemCategoryClickListener onItemCategoryClickListener) {
        this.onItemCategoryClickListener = onItemCategoryClickListener;
    }

    public void setOnItemFilterClickListener(OnItemFilterClickListener onItemFilterClickListener) {
        this.onItemFilterClickListener = onItemFilterClickListener;
    }

    public void setOnItemSortClickListener(OnItemSortClickListener onItemSortClickListener) {
        this.onItemSortClickListener = onItemSortClickListener;
    }

    /**
     * Read when a filter entry is tapped in the category tab, so a change applies from the next
     * tap.
     */
    public void setResetFeartureList(boolean isReset) {
        this.resetFeatureList = isReset;
    }

    /**
     * Takes effect the next time the feature tab opens, through syncFeatureSelection.
     */
    public void setSelectedFeature(FeatureData selectedFeature) {
        this.selectedFeature = selectedFeature;
    }

    /**
     * Must be set before the feature tab first opens, because that first open decides whether the
     * item listeners are installed.
     */
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Turns the image from 0 to 180 degrees about its centre in 200 ms and keeps the end angle. A
     * null view is ignored, so callers may pass an unmatched tab index.
     */
    public static void rotateArrowDown(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        RotateAnimation ra = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(200);
        ra.setFillAfter(true);
        imageView.startAnimation(ra);
    }

    /**
     * The reverse turn, 180 back to 0 degrees, with the same centre, duration and kept end angle.
     */
    public static void rotateArrowUp(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        RotateAnimation ra = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(200);
        ra.setFillAfter(true);
        imageView.startAnimation(ra);
    }

    /**
     * Tab indices other than TAB_CATEGORY and TAB_FILTER, such as -1, leave the arrow null, which
     * rotateArrowDown ignores.
     */
    private void openTabArrow(int filterPosition) {
        ImageView arrow = null;
        switch (filterPosition) {
            case TAB_CATEGORY:
                arrow = categoryArrow;
                break;
            case TAB_FILTER:
                arrow = filterArrow;
                break;
        }
        rotateArrowDown(arrow);
    }

    /**
     * Same mapping as openTabArrow; an unmatched index gives null, which rotateArrowUp ignores.
     */
    private void closeTabArrow(int filterPosition) {
        ImageView arrow = null;
        switch (filterPosition) {
            case TAB_CATEGORY:
                arrow = categoryArrow;
                break;
            case TAB_FILTER:
                arrow = filterArrow;
                break;
        }
        rotateArrowUp(arrow);
    }

    /**
     * onClick passes TAB_CATEGORY or TAB_FILTER here.
     */
    public interface OnFilterClickListener {
        void onFilterClick(int position);
    }

    /**
     * onCategoryItemClick fires 200 ms after a filter-entry tap; onFeatureConfirm fires when
     * search is pressed, and its return value is not read here.
     */
    public interface OnItemCategoryClickListener {
        void onCategoryItemClick(FilterTwoEntity category, FilterEntity filter);
        boolean onFeatureConfirm(List<FeatureData> features);
    }

    public interface OnItemFilterClickListener {
        void onItemFilterClick(FilterEntity entity);
    }

    public interface OnItemSortClickListener {
        void onItemSortClick(FilterEntity entity);
    }

    /**
     * Clones each feature into a list of the same capacity. A clone that throws RuntimeException
     * is logged and skipped, so the result can be shorter than the input, and the flag lists built
     * from it are then shorter too.
     */
    private List<FeatureData> cloneFeatureList(List<FeatureData> featureDataList){
        List<FeatureData> clones = new ArrayList<>(featureDataList.size());
        for (FeatureData feature : featureDataList) {
            try {
                clones.add(feature.clone());
            } catch (RuntimeException e) {
                Logger.error("FilterView", Log.getStackTraceString(e));
            }
        }
        return clones;
    }

    /**
     * Sets every item to the given state and returns at once on a null or empty list; the caller
     * then recounts with setFeatureView(false).
     */
    private void setAllSelected(boolean isSelected, List<FeatureData> featureDataList){
        if (featureDataList == null || featureDataList.size() < 1) {
            return;
        }
        for (int i = 0; i < featureDataList.size(); i++){
            featureDataList.get(i).setSelected(isSelected);
        }
    }
}
