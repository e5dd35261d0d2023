/*
 * Pages a ViewPager through a list of prebuilt GridViews. It adds a page's grid to the container
 * on instantiate and removes that same grid on destroy, so each page's object is its own view.
 */
package com.belnoro.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * ViewPager表情适配器
 *
 */
public class EmotionPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    private List<GridView> pages;

    public EmotionPagerAdapter(List<GridView> views) {
        this.pages = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView( pages.get(position) );
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView( pages.get(position) );
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the GridView itself as the page key.
        return view == object;
    }
}
