package com.belnoro.chat.presenter;

import com.belnoro.chat.base.mvp.BasePresenter;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;

/**
 * 已解决问题
 */

public abstract class ResolvedChatPresenter extends BasePresenter<ChattingResolvedActivity> {

}
