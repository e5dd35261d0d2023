/*
 * Presenter for a ChatController view that adds nothing to BasePresenter.
 */
package com.belnoro.chat.presenter;

import com.belnoro.chat.base.mvp.BasePresenter;
import com.belnoro.chat.contract.ChatController;

public class EvaluatePresenter extends BasePresenter<ChatController> {
}
