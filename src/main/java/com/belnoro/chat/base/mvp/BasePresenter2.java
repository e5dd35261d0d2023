/*
 * Presenter contract: binds a view of type V and later releases it.
 */
package com.belnoro.chat.base.mvp;

public interface BasePresenter2<V> {
    void attachView(V view);

    void detachView();
}
