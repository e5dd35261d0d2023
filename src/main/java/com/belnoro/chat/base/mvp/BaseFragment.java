/*
 * Base for platform fragments. It inflates getLayoutId() once and reuses that root view each time
 * the view is recreated, and it creates and attaches a presenter on first use. bindUI runs only on
 * the first inflation, while initData runs on every onActivityCreated, and the presenter is
 * detached in onDestroy.
 */
package com.belnoro.chat.base.mvp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public abstract class BaseFragment<P extends BasePresenter2>
    extends Fragment implements BaseView<P> {
  /**
   * Kept across onDestroyView; a later onCreateView removes it from its old parent so it can be
   * added again.
   */
  private View rootView;
  protected LayoutInflater layoutInflater;
  protected Activity activity;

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

  /**
   * With the default null there is no presenter; subclasses override this to supply one.
   */
  public P createPresenter() {
    return null;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initData(savedInstanceState);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      activity = (Activity) context;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    layoutInflater = inflater;
    if (rootView == null) {
      rootView = inflater.inflate(getLayoutId(), null);
      bindUI(rootView);
    } else {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if (parent != null) {
        parent.removeView(rootView);
      }
    }
    return rootView;

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // getPresenter may create and attach a presenter here only for it to be detached.
    if (getPresenter() != null) {
      getPresenter().detachView();
    }
    presenter = null;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (activity != null) {
      activity = null;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }
}
