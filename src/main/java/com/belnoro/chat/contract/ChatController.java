/*
 * Marks a chat controller view and adds nothing to the raw BaseView.
 */
package com.belnoro.chat.contract;

import com.belnoro.chat.base.mvp.BaseView;

public interface ChatController extends BaseView {
}
