/*
 * Callbacks for taps on the floating window and its actions.
 */
package com.belnoro.chat.listener;

public interface OnFloatClick {
    void onLineTrade(String pageid);

    void notifyMbaAction();

    void onFloatClick();
}
