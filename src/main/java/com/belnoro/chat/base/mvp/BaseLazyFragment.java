/*
 * Adds a presenter, created on first use, to LazyFragment and loads the subclass layout when the
 * lazy load fires; the presenter is detached when the loaded view is destroyed.
 */
package com.belnoro.chat.base.mvp;

import android.os.Bundle;

public abstract class BaseLazyFragment<P extends BasePresenter2>
    extends LazyFragment implements BaseView<P> {
  private P presenter;

  protected P getPresenter() {
    if (presenter == null) {
      synchronized (BaseFragment.class) {
        if (presenter == null) {
          presenter = createPresenter();
        }
        if (presenter != null) {
          presenter.attachView(this);
        }
      }
    }
    return presenter;
  }

  @Override
  protected void onLazyLoad(Bundle savedInstanceState) {
    super.onLazyLoad(savedInstanceState);
    // A non-positive layout id skips inflation and bindUI, leaving initData alone.
    if (getLayoutId() > 0) {
      setLazyContentViewRes(getLayoutId());
      bindUI(getContentView());
    }
    initData(savedInstanceState);
  }

  @Override
  protected void onLazyViewDestroy() {
    super.onLazyViewDestroy();
    if (getPresenter() != null) {
      getPresenter().detachView();
    }
    presenter = null;
  }

  /**
   * getPresenter only calls this while the field is null, so it returns null unless a subclass
   * overrides it.
   */
  public P createPresenter() {
    return presenter;
  }
}
