/*
 * Row of small dot views that marks the current page of a paged view. setCount must run first to
 * build the dots; setIndicatorPosition then swaps backgrounds between the previous and current dot
 * by index, so both indexes must be below the count.
 */
package com.belnoro.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.belnoro.chat.R;
import com.lc.commonlib.DisplayUtil;

import java.util.ArrayList;

public class IndicatorView extends LinearLayout {
    private int dotSizeDp = 6;
    private int spacingDp = 15;
    private ArrayList<View> dots;
    private Context context;
    private int dotSizePx;
    private int spacingPx;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    // Pixel sizes are fixed once here, so later changes to the dp fields have no effect.
    dotSizePx=DisplayUtil.dip2px(context,dotSizeDp);
    spacingPx=DisplayUtil.dip2px(context,spacingDp);
    }


    public void setCount(int maxCount) {
        dots=new ArrayList<>();
        removeAllViews();
        for(int i=0;i<maxCount;i++) {
            View view =new View(context);
            LayoutParams layoutParams=new LayoutParams(dotSizePx,dotSizePx);
            // Only dots after the first get a left margin, so the spacing falls between dots and
            // not before the row.
            if(i!=0){
                layoutParams.leftMargin= spacingPx;
            }
            view.setLayoutParams(layoutParams);
            view.setBackgroundResource(i==0
                ?R.drawable.chat_bg_circle_gary
                :R.drawable.chat_bg_circle_white);
            dots.add(view);
            addView(view);
        }
    }

    public void setIndicatorPosition(int position,int lastPosition){
        // A negative index or an unchanged position resets both to dot 0, and dot 0 then ends with
        // the current-dot background because that one is set last.
        if(position<0||lastPosition<0||lastPosition==position){
            position=0;lastPosition=0;
        }
        View curView=dots.get(position);
        View lastView=dots.get(lastPosition);
        lastView.setBackgroundResource(R.drawable.chat_bg_circle_gary);
        curView.setBackgroundResource(R.drawable.chat_bg_circle_white);
    }
}
