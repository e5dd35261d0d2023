/*
 * Keeps a row of text tabs in step with a ViewPager and paints the underline, dividers and
 * selection indicator itself. setViewPager records the pager, follows its page changes into
 * selectedPosition and builds one tab per adapter page; onDraw then reads selectedPosition to
 * place the indicator. A tab tap moves the pager, whose page-change listener updates the
 * selection, and then notifies the market listener. Colour and size setters repaint at once, but
 * shouldExpand only affects tabs built afterwards.
 */
package com.brilalix.com.marketreview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tabs above the market review pager: one tab a page, the selected one underlined by the
 * indicator; a tap selects the page and tells the market click listener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface OnMarketClickListener {
        void onMarketClick();
    }

    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private ViewPager pager;
    private OnMarketClickListener marketClickListener;
    private int selectedPosition;
    private int indicatorColor = Color.RED;
    /**
     * Heights are raw pixels used unscaled in onDraw, so 8 is 8 px on any screen density.
     */
    private int indicatorHeight = 8;
    private int underlineColor = Color.LTGRAY;
    private int underlineHeight = 2;
    private int dividerColor = Color.TRANSPARENT;
    private int textColor = Color.DKGRAY;
    private boolean shouldExpand;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this the underline and indicator would
        // never paint.
        setWillNotDraw(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Seeded from the pager so the indicator is right before any page change fires.
        selectedPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedPosition(position);
            }
        });
        buildTabs();
    }

    private void buildTabs() {
        // Clears earlier tabs so calling setViewPager again does not duplicate them.
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter yields no tabs; the tab count reflects the adapter only at
        // this moment.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(textColor);
            tab.setPadding(24, 0, 24, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves the pager; the selection and indicator follow through
                    // onPageSelected.
                    pager.setCurrentItem(position);
                    if (marketClickListener != null) {
                        marketClickListener.onMarketClick();
                    }
                }
            });
            // Expanded tabs get width 0 and weight 1, sharing the row equally; shouldExpand must
            // be set before setViewPager to take effect.
            tabs.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        invalidate();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        invalidate();
    }

    public void setOnMarKetClickListener(OnMarketClickListener listener) {
        marketClickListener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int height) {
        underlineHeight = height;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        // The cast holds because buildTabs adds only TextViews; tabs built later take textColor
        // there.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(color);
        }
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabs.getWidth(), height, paint);
        paint.setColor(dividerColor);
        // One divider between each pair of neighbouring tabs, so 3 tabs get 2; each is 1 px wide
        // and spans the middle half of the height, e.g. height 48 draws from 12 to 36.
        for (int i = 0; i < tabs.getChildCount() - 1; i++) {
            View tab = tabs.getChildAt(i);
            canvas.drawRect(tab.getRight(), height / 4f, tab.getRight() + 1, height * 3 / 4f, paint);
        }
        // getChildAt returns null for an out-of-range position, such as before tabs exist, so no
        // indicator is drawn then.
        View selected = tabs.getChildAt(selectedPosition);
        if (selected != null) {
            paint.setColor(indicatorColor);
            canvas.drawRect(selected.getLeft(), height - indicatorHeight, selected.getRight(), height, paint);
        }
    }
}
