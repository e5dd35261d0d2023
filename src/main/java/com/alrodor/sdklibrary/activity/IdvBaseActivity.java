/*
 * Base for the SDK's screens. Each instance registers itself in ActivityStack in onCreate and
 * leaves it in onDestroy, and its context is wrapped with the locale from LocaleUtil.
 * setContentView(int) secures the window, styles a white light status bar, and then runs the
 * subclass hooks bindViews, initData and bindListeners in that order. SoundPlayer is paused when
 * the app leaves the foreground and resumed on the next resume, except while
 * GlobalConfig.tncDialogShowing is set.
 */
package com.alrodor.sdklibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.alrodor.sdklibrary.util.ActivityStack;
import com.alrodor.sdklibrary.util.GlobalConfig;
import com.alrodor.sdklibrary.util.LocaleUtil;
import com.alrodor.sdklibrary.util.LocaleWrapper;
import com.alrodor.sdklibrary.util.NetworkUtils;
import com.alrodor.sdklibrary.util.SoundPlayer;

abstract class IdvBaseActivity extends AppCompatActivity {

	/**
	 * False only between an onStop that found the app in the background and the next onResume, so
	 * sound is resumed once per return to the foreground rather than on every resume.
	 */
	private boolean resumePending = true;

	public void launchActivity(Class<? extends AppCompatActivity> activityClass, Bundle extras) {
		if (activityClass == null) {
			return;
		}
		Intent intent = new Intent(this, activityClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	public abstract void bindViews();

	public abstract void bindListeners();

	public abstract void initData();

	/**
	 * Closes the preview and capture screens through ActivityStack, which can find them because
	 * every subclass registers itself in onCreate.
	 */
	protected void finishCaptureScreens() {
		ActivityStack.getInstance().finishActivity(IdvPreViewActivity.class);
		ActivityStack.getInstance().finishActivity(IdvCaptureActivity2.class);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// A null base context is passed through unwrapped instead of being handed to
		// LocaleWrapper.
		if (newBase == null) {
			super.attachBaseContext(newBase);
			return;
		}
		super.attachBaseContext(LocaleWrapper.wrap(newBase, LocaleUtil.getLocale()));
	}

	// Back navigation is only allowed on the web pages
	@Override
	public void onBackPressed() {
		// The check matches the simple class name, so on any other subclass the back press is
		// swallowed and the screen stays open.
		if ("IdvWebActivity".equals(getClass().getSimpleName())
				|| "IdvTNCWebActivity".equals(getClass().getSimpleName())) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!resumePending) {
			resumePending = true;
			if (!GlobalConfig.tncDialogShowing) {
				SoundPlayer.getInstance().resume();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!NetworkUtils.isAppOnForeground(this)) {
			resumePending = false;
			if (!GlobalConfig.tncDialogShowing) {
				SoundPlayer.getInstance().pause();
			}
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		Window window = getWindow();
		// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
		window.setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE
		);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.WHITE);//设置状态栏颜色
		final View decorView = window.getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		// The hooks run only after the layout is inflated, so bindViews can find views, initData
		// can use them, and listeners are attached last; a subclass must call setContentView(int)
		// for any of them to run.
		bindViews();
		initData();
		bindListeners();
	}
}
