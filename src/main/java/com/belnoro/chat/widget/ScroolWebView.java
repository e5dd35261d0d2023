/*
 * WebView that reports each scroll position change to one optional callback, which is set or read
 * through the setter and getter. The callback runs before the change is passed on to the normal
 * WebView handling.
 */
package com.belnoro.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScroolWebView extends WebView {
    private OnScrollChangedListener scrollCallback;
    public ScroolWebView(Context context) {
        this(context,null);
    }

    public ScroolWebView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ScroolWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public OnScrollChangedListener getOnScrollChangedCallback(){
        return scrollCallback;
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        // The callback gets the new and old horizontal and vertical scroll offsets; with no
        // callback set, only the default handling runs.
        if(scrollCallback!=null)scrollCallback.onScrollChange(l,t,oldL,oldT);
        super.onScrollChanged(l, t, oldL, oldT);
    }
    public void setOnScrollChangedCallback(final OnScrollChangedListener onScrollChangedCallback) {
        scrollCallback=onScrollChangedCallback;
    }

    public interface OnScrollChangedListener {
        void onScrollChange(int l, int t, int oldL, int oldT);
    }
}
