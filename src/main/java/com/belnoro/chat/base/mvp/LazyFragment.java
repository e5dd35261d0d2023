/*
 * Holds back a fragment's real content until setUserVisibleHint reports it visible. Visibility and
 * lifecycle changes become onFragmentVisible, onFragmentHidden, onFragmentResume and
 * onFragmentPause. onCreateView calls prepareLazyView, which either runs onLazyLoad at once or
 * returns a tagged FrameLayout placeholder; a later onLazyLoad fills it through
 * setLazyContentViewRes or setLazyContentView. mLoaded records whether onLazyLoad has run for the
 * current view. onDestroyView resets it, so a recreated view loads again.
 */
package com.belnoro.chat.base.mvp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

public class LazyFragment extends Fragment {
  protected LayoutInflater layoutInflater;
  protected Activity activity;
  private boolean mLoaded = false;
  /**
   * -1 until setUserVisibleHint is called, then 1 for visible and 0 for hidden; at -1,
   * prepareLazyView falls back to getUserVisibleHint.
   */
  private int mUserVisibleState = -1;
  /**
   * Nothing in this class changes it, so lazy loading stays on.
   */
  private boolean mLazyEnabled = true;
  private View mContentView;
  private Bundle mSavedInstanceState;
  private ViewGroup mContainer;
  /**
   * Tracks whether onFragmentVisible was the last visibility callback, so onStart and onStop do
   * not report the same state twice.
   */
  private boolean mStarted = false;
  private FrameLayout mFl;

  /**
   * Picks between the placeholder and an immediate load. A tab created off screen with the hint
   * false gets the placeholder, while a visible one runs onLazyLoad now and sets mLoaded.
   */
  private void prepareLazyView(Bundle savedInstanceState) {
    this.mSavedInstanceState = savedInstanceState;
    boolean visibility;
    if (this.mUserVisibleState == -1) {
      visibility = this.getUserVisibleHint();
    } else {
      visibility = this.mUserVisibleState == 1;
    }

    // 懒加载且当前不可见（或已加载过）时先放一个占位容器
    if (this.mLazyEnabled && (!visibility || this.mLoaded)) {
      LayoutInflater inflater = this.layoutInflater;
      if (inflater == null) {
        if (activity != null) {
          inflater = LayoutInflater.from(activity);
        }
      }
      // Built from activity, so onAttach must already have run with an Activity context.
      mFl = new FrameLayout(activity);
      mFl.setTag("framelayout");
      View lazyView = this.createLazyView(inflater, mFl);
      if (lazyView != null) {
        mFl.addView(lazyView);
      }
      mFl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      this.setLazyContentView(mFl);
    } else {
      this.onLazyLoad(savedInstanceState);
      this.mLoaded = true;
    }
  }

  protected View createLazyView(LayoutInflater inflater, FrameLayout frameLayout) {
    return null;
  }

  /**
   * Once the placeholder has a parent, the inflated layout replaces its children; before that, the
   * inflated view becomes the content view that onCreateView returns.
   */
  protected void setLazyContentViewRes(int layoutResID) {
    if (this.mLazyEnabled && this.getRootView() != null && this.getRootView().getParent() != null) {
      this.mFl.removeAllViews();
      View view = this.layoutInflater.inflate(layoutResID, this.mFl, false);
      this.mFl.addView(view);
    } else {
      this.mContentView = this.layoutInflater.inflate(layoutResID, this.mContainer, false);
    }
  }

  protected void setLazyContentView(View view) {
    if (this.mLazyEnabled && this.getRootView() != null && this.getRootView().getParent() != null) {
      this.mFl.removeAllViews();
      this.mFl.addView(view);
    } else {
      this.mContentView = view;
    }
  }

  /**
   * Unwraps the placeholder so callers get the real layout, its first child, and not the
   * FrameLayout itself.
   */
  protected View getContentView() {
    if (mContentView != null && mContentView instanceof FrameLayout && "framelayout".equals(mContentView.getTag())) {
      return ((FrameLayout) mContentView).getChildAt(0);
    }
    return this.mContentView;
  }

  protected void onLazyLoad(Bundle savedInstanceState) {
  }

  protected void onLazyViewDestroy() {
  }

  protected View getRootView() {
    return this.mContentView;
  }

  protected void onFragmentVisible() {
  }

  protected void onFragmentHidden() {
  }

  protected void onFragmentResume() {
  }

  protected void onFragmentPause() {
  }

  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      activity = (Activity) context;
    }
  }

  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    this.layoutInflater = inflater;
    this.mContainer = container;
    this.prepareLazyView(savedInstanceState);
    // If nothing set a content view, the superclass result is used.
    return this.mContentView == null ? super.onCreateView(inflater, this.mContainer, savedInstanceState) : this.mContentView;
  }

  public void onDestroyView() {
    super.onDestroyView();
    // With these cleared, getRootView returns null, so setUserVisibleHint ignores visibility
    // changes until a new view exists.
    this.mContentView = null;
    this.mContainer = null;
    this.layoutInflater = null;
    if (this.mLoaded) {
      this.onLazyViewDestroy();
    }

    this.mLoaded = false;
  }

  public void onDetach() {
    super.onDetach();
    this.activity = null;

    // Clears the superclass's child fragment manager field by reflection; if the fragment library
    // in use has no field of that name, detaching throws a RuntimeException.
    try {
      Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
      field.setAccessible(true);
      field.set(this, null);
    } catch (NoSuchFieldException ex) {
      throw new RuntimeException(ex);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void onPause() {
    super.onPause();
    if (this.mLoaded) {
      this.onFragmentPause();
    }

  }

  public void onResume() {
    super.onResume();
    if (this.mLoaded) {
      this.onFragmentResume();
    }

  }

  public void onStart() {
    super.onStart();
    // Requires the fragment to be loaded and visible to the user, so a hidden tab coming back to
    // the foreground gets no callback.
    if (this.mLoaded && !this.mStarted && this.getUserVisibleHint()) {
      this.mStarted = true;
      this.onFragmentVisible();
    }

  }

  public void onStop() {
    super.onStop();
    if (this.mLoaded && this.mStarted && this.getUserVisibleHint()) {
      this.mStarted = false;
      this.onFragmentHidden();
    }

  }

  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    this.mUserVisibleState = isVisibleToUser ? 1 : 0;
    // If the fragment becomes visible with a view but is not yet loaded, the deferred load runs
    // once, followed by onFragmentResume.
    if (isVisibleToUser && !this.mLoaded && this.getRootView() != null) {
      this.mLoaded = true;
      this.onLazyLoad(this.mSavedInstanceState);
      this.onFragmentResume();
    }

    // This also runs right after the load above, so a first reveal gives load, then resume, then
    // visible.
    if (this.mLoaded && this.getRootView() != null) {
      if (isVisibleToUser) {
        this.mStarted = true;
        this.onFragmentVisible();
      } else {
        this.mStarted = false;
        this.onFragmentHidden();
      }
    }

  }
}
