/*
 * Holds the attached view; getView returns it until detachView clears it.
 */
package com.belnoro.chat.base.mvp;

import java.lang.ref.WeakReference;

public class BasePresenter<V extends BaseView> implements BasePresenter2<V> {
  private V presenter;

  @Override
  public void detachView() {
    if (presenter != null) {
      presenter = null;
    }
  }

  @Override
  public void attachView(V mvpView) {
    WeakReference<V> reference = new WeakReference<>(mvpView);
    presenter = reference.get();
  }

  /**
   * Null before attachView and after detachView, so callers check before use.
   */
  protected V getView() {
    return presenter;
  }
}
