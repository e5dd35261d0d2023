package com.brilalix.com.marketreview.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The market review pager; the page opens on the tab the entry point asks for. */
public class CustomPageViewPager extends ViewPager {

    public CustomPageViewPager(Context context) {
        super(context);
    }

    public CustomPageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentPage(int page, boolean smoothScroll) {
        setCurrentItem(page, smoothScroll);
    }
}
