/*
 * Wraps one PopupWindow, built at construction around a given content view and sized to wrap its
 * content unless a width and height are passed. Show and dismiss are guarded, so repeated calls do
 * nothing.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Popup Helper
 */
public class PopupHelper {
    private PopupWindow popupWindow;
    private Context context;


    public PopupHelper(Context context, View view) {
        this(context, view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }


    /**
     * 构造一个popupWindow
     *
     * @param context       上下文
     * @param view          PopupWindow的content view
     * @param width         PopupWindow的宽
     * @param height        PopupWindow的高
     */
    public PopupHelper(Context context, View view, int width, int height) {
        init(context, view, width, height);
    }


    private void init(Context context, View view, int width, int height) {
        this.context = context;
        popupWindow = new PopupWindow(view, width, height);
        // Not focusable, so the window underneath keeps focus and key input.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
    }


    public void showAt(View parent, int gravity, int x, int y) {
        // Showing again while already shown is ignored, so the first position stays.
        if (popupWindow.isShowing())
            return;
        popupWindow.showAtLocation(parent, gravity, x, y);
    }


    public boolean isShowing() {
        return popupWindow.isShowing();
    }


    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }


    /**
     * The listener runs whenever the window is dismissed, whether through dismiss() or by the
     * window itself.
     */
    public void setListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }
}
