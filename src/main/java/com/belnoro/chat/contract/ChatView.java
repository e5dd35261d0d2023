/*
 * View contract bound to SatisfactionPresenter that, beyond BaseView, only lets the presenter show
 * and hide loading.
 */
package com.belnoro.chat.contract;

import com.belnoro.chat.base.mvp.BaseView;
import com.belnoro.chat.presenter.SatisfactionPresenter;

public interface ChatView extends BaseView<SatisfactionPresenter> {
    void showLoading();

    void hideLoading();


}
