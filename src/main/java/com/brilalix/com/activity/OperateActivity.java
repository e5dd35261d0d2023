/*
 * Shows a three-page walkthrough of bundled images in the saved language, with a row of dots on
 * each page and two buttons on the last page that lead to MainActivity. initData records the
 * version name and builds the page views through applyFontScale and loadPages. initFlow installs
 * the adapter and tracks the selected page in currentPage. onConfigurationChanged replays that
 * sequence and restores the tracked page, while pageViews is shared by reference with the adapter
 * and cleared and refilled by loadPages.
 */
package com.brilalix.com.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.utils.ActivityStack;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class OperateActivity extends BaseActivity {
    private ViewPager viewPager;

    private List<View> pageViews = new ArrayList<>();
    private int orientation;
    /**
     * Last selected page, updated by the page listener and used to restore the position after a
     * configuration change.
     */
    private int currentPage = 0;

    /**
     * Each array holds three images, so a supported language always yields three pages.
     */
    private final int[] scImages = {R.mipmap.operate_1_sc, R.mipmap.operate_2_sc, R.mipmap.operate_3_sc};
    private final int[] tcImages = {R.mipmap.operate_1_tc, R.mipmap.operate_2_tc, R.mipmap.operate_3_tc};
    private final int[] enImages = {R.mipmap.operate_1_en, R.mipmap.operate_2_en, R.mipmap.operate_3_en};

    @Override
    public void initView() {
        viewPager = this.findViewById(R.id.vpOperate);
    }

    @Override
    public void initData() {
        Configuration config = getResources().getConfiguration();
        orientation = config.orientation; // 获取屏幕方向
        // Same preference key the FPS intro screen writes.
        SharedPreferencesUtil.putPreference("operate_version_name.key", AppUtils.getInstance().getVersionName(this));
        applyFontScale();
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initFlow() {
        // A fresh adapter is created on each call so the pager picks up the rebuilt pageViews.
        viewPager.setAdapter(new OperateAdapter(pageViews));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Selects the image set by saved language and rebuilds the pages; an unrecognised language
     * returns early and leaves pageViews as it was, which on the first call is empty, so the pager
     * shows no pages.
     */
    public void applyFontScale() {
        String languageStr = LanguageUtil.getSavedLanguage(this);
        int[] imageList;
        switch (languageStr) {
            case "en":
                imageList = enImages;
                break;
            case "zh_CN":
                imageList = scImages;
                break;
            case "zh_TW":
                imageList = tcImages;
                break;
            default:
                return;
        }
        loadPages(imageList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved language before the pages are rebuilt below.
        LanguageUtil.initLanguage(this);
        // 在这里可以处理屏幕方向发生变化时的相关逻辑
        initData();
        initFlow();
        initListeners();
        // The adapter was just replaced, so the position kept in currentPage is set back on the
        // pager.
        viewPager.setCurrentItem(currentPage);
    }

    private class OperateAdapter extends PagerAdapter {
        private List<View> pageViews;

        OperateAdapter(final List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Only the last page has its buttons forced visible; other pages keep the visibility
            // the layout gives them, though listeners are attached on every page.
            AppCompatButton btnConfirm = pageViews.get(position).findViewById(R.id.btnConfirm);
            AppCompatButton btnCancel = pageViews.get(position).findViewById(R.id.btnCancel);
            if (position == pageViews.size() - 1) {
                btnConfirm.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
            }
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MainActivity is started only when the activity stack holds none of that
                    // class; this screen finishes in both cases.
                    if(!ActivityStack.getInstance().hasActivityOfClass(MainActivity.class)) {
                        Intent intent = new Intent(OperateActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            });
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ActivityStack.getInstance().hasActivityOfClass(MainActivity.class)) {
                        Intent intent = new Intent(OperateActivity.this, MainActivity.class);
                        // Confirm differs from cancel only by this action extra, which is sent
                        // only when a new MainActivity is started.
                        intent.putExtra("fps_action.key", "&actionKey=abkFPSRegister");
                        startActivity(intent);
                    }
                    finish();
                }
            });
            container.addView(pageViews.get(position));

            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }
    }

    /**
     * Builds one page per image, each with its own row of dots where only the dot at the page's
     * index is enabled; with three images, page 1 ends with dots disabled, enabled, disabled.
     */
    private void loadPages(int[] images) {
        pageViews.clear();
        for (int i = 0; i < images.length; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_operate, null);
            ImageView imgVPage = view.findViewById(R.id.ivOperate);
            LinearLayout lltPoint = view.findViewById(R.id.lltPoint);
            imgVPage.setImageResource(images[i]);
            // The row is emptied before filling, so it holds exactly images.length dots when the
            // enable loop runs.
            addPointIndicators(images.length, lltPoint);
            for (int j = 0; j < lltPoint.getChildCount(); j++) {
                if (i == j) {
                    lltPoint.getChildAt(i).setEnabled(true);
                } else {
                    lltPoint.getChildAt(j).setEnabled(false);
                }
            }
            pageViews.add(view);
        }
    }

    private void addPointIndicators(int count, LinearLayout lltPoint) {
        lltPoint.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(this);
            // 设置图片
            imageView.setBackgroundResource(R.drawable.operate_point_radiobutton);
            // 设置布局，同时设置右边距
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // LayoutParams margins are raw pixels, so this gap does not scale with screen density.
            params.rightMargin = 15;
            imageView.setLayoutParams(params);

            imageView.setEnabled(false); // 添加进来的默认不选中
            lltPoint.addView(imageView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate);
    }
}
