/*
 * Base screen for chat activities: it wraps each subclass layout in a shared frame with a toolbar,
 * keeps the screen on and creates a presenter on first use, which it detaches on destroy. onCreate
 * inflates the common shell, wires the toolbar, adds the getLayoutId() layout to the root frame
 * and only then calls initData, so subclasses can find their own views there. User, session and
 * call state held in static fields of App, ChatConstant and VideoConfig is written to the
 * saved-state bundle in onSaveInstanceState. onCreate reads it back and re-runs the SDK setup when
 * a saved user comes back.
 */
package com.belnoro.chat.base.mvp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.R;
import com.belnoro.chat.adapter.EmotionGridAdapter;
import com.belnoro.chat.ui.fragment.WindowSupportFragment;
import com.belnoro.chat.util.EmojiInputHelper;
import com.belnoro.chat.widget.EmotionGridView;
import com.belnoro.sdk.ChatConstant;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.User;
import com.lc.commonlib.language.MultiLanguageUtil;
import com.lc.commonlib.statusbar.StatusBarCompat;
import com.lc.webrtcsdk.VideoConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity<P extends BasePresenter2> extends AppCompatActivity
    implements BaseView<P> {
  /**
   * Set to this in onCreate; requestPermissionsCompat passes it to ActivityCompat, so it is null
   * before onCreate runs.
   */
  protected Activity activity;
  protected Toolbar toolbar;
  protected LinearLayout toolbarRoot;
  /**
   * Title view inside the shared toolbar; setTitle writes to it, so it can only be used after
   * initToolbar has run in onCreate.
   */
  private TextView titleTextView;
  protected Button finishButton;
  protected TextView finishTextView;
  /**
   * Filled by checkPermissions with the permissions not yet granted and cleared on each call, so
   * it reflects only the latest check.
   */
  protected List<String> deniedPermissions = new ArrayList<>();
  /**
   * Never created or added here; onResume only looks it up by the tag fragment_window_tag while it
   * is still null.
   */
  protected WindowSupportFragment windowFragment;
  /**
   * Cached support fragment manager, assigned in onCreate before initData and used by onResume.
   */
  private FragmentManager fragmentManager;
  private P presenter;

  @Override
  public abstract int getLayoutId();

  @Override
  public abstract void initData(Bundle savedInstanceState);

  /**
   * Binds the toolbar views from the shell layout and makes the toolbar the support action bar,
   * with an empty title and the back icon. Both the navigation icon and the finish button close
   * the activity. This must run after setContentView with the shell layout, or every lookup
   * returns null.
   */
  private void initToolbar() {
    toolbarRoot = findViewById(R.id.toolbar_root_ll);
    toolbar = findViewById(R.id.chat_title_bar);
    titleTextView = findViewById(R.id.chat_toot_bar_tv);
    finishButton = findViewById(R.id.chat_finish_icon_iv);
    finishTextView = findViewById(R.id.chat_finish_icon_tv);
    setSupportActionBar(toolbar);
    // The framework title stays empty because the visible title is titleTextView, set through
    // setTitle.
    getSupportActionBar().setTitle("");
    Drawable toolbarMenuSrc = getResources().getDrawable(R.mipmap.chat_back);
    getSupportActionBar().setHomeAsUpIndicator(toolbarMenuSrc);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar
        .setNavigationOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                finish();
              }
            });
    finishButton
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                finish();
              }
            });
  }

  /**
   * Builds one page of an emoji picker: an 8-column grid of the given names, sized gvWidth by
   * layoutHeight, whose item clicks go to the listener from the emoji helper. The vertical gap is
   * twice the padding, so a gvPadding of 10 gives 10 px padding, a 10 px horizontal gap and a 20
   * px vertical gap.
   */
  protected EmotionGridView createEmotionGrid(
      EmojiInputHelper mEmojiManager,
      List<String> emotionNames,
      int gvWidth,
      int gvPadding,
      int expressionSize,
      int layoutHeight) {
    EmotionGridView gridView = new EmotionGridView(this);
    // A transparent selector hides the default highlight drawn behind a pressed cell.
    gridView.setSelector(android.R.color.transparent);
    gridView.setNumColumns(8);
    gridView.setPadding(gvPadding, gvPadding, gvPadding, gvPadding);
    gridView.setHorizontalSpacing(gvPadding);
    gridView.setVerticalSpacing(gvPadding * 2);
    gridView.setLayoutParams(new ViewGroup.LayoutParams(gvWidth, layoutHeight));
    gridView.setAdapter(new EmotionGridAdapter(this, emotionNames, expressionSize));
    gridView.setOnItemClickListener(
        mEmojiManager.createItemClickListener());

    return gridView;
  }

  /**
   * Takes a String and writes to the custom toolbar text, not to the framework title.
   */
  public void setTitle(String title) {
    titleTextView.setText(title);
  }

  /**
   * Results come back through onRequestPermissionsResult with the same requestCode.
   */
  public void requestPermissionsCompat(String permissions[], int requestCode) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  /**
   * Returns true only when every listed permission is granted, leaving the missing ones in
   * deniedPermissions for a follow-up request. An empty array gives true and an empty list. For
   * example, camera granted and microphone denied gives false with only microphone in the list.
   */
  public boolean checkPermissions(String[] permissions) {
    boolean granted = true;
    deniedPermissions.clear();
    for (int i = 0; i < permissions.length; i++) {
      if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
        deniedPermissions.add(permissions[i]);
      }
    }
    if (deniedPermissions.size() == 0) {
      granted = true;
    } else {
      granted = false;
    }
    return granted;
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // The activity is built on the context that MultiLanguageUtil returns, so every later resource
    // lookup goes through it.
    super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
  }

  /**
   * Hook for subclasses; with the default null, getPresenter also returns null and no view is
   * attached.
   */
  public P createPresenter() {
    return null;
  }

  @Override
  public void bindUI(View rootView) {
  }

  /**
   * Creates the presenter on the first call and attaches this view to it. While createPresenter
   * keeps returning null, each call tries again. The lock is the BaseFragment class object, the
   * same one the fragment bases use.
   */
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
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 保持屏幕常亮
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    activity = this;
    // Runs only when the activity is recreated from a saved bundle; the keys must match those
    // written in onSaveInstanceState.
    if (!AppUtil.checkNull(savedInstanceState)) {
      App.mUser = (User) savedInstanceState.getSerializable("user");
      ChatConstant.SESSION_STATUS =
          savedInstanceState.getString("session_status_key");
      ChatConstant.ROOM_ID = savedInstanceState.getString("session_id_key");
      VideoConfig.RTC_MEDIATYPE_VALUE =
          savedInstanceState.getString("RTC_MEDIATYPE");
      VideoConfig.RTC_STATUS_VALUE =
          savedInstanceState.getBoolean("RTC_STATUS");
      VideoConfig.RTC_ROOM_VALUE = savedInstanceState.getString("RTC_ROOM");
      VideoConfig.cobrower_status =
          savedInstanceState.getInt("RTC_COBROWER_STATUS");
      // The SDK is set up again with the restored user's bank code and channel only when a user
      // was saved.
      if (!AppUtil.checkNull(App.mUser)) {
        ChatSDKManager
            .mbaInitOcs(this, App.mUser.bankCode, App.mUser.channel);
      }
    }
    // The shell layout supplies the toolbar and the root frame; the subclass layout is added below
    // as a full-size child of that frame.
    setContentView(R.layout.chat_activity_base_layout);
    initToolbar();
    FrameLayout rootView =
        (FrameLayout) findViewById(R.id.chat_activity_base_root_fl);
    // Inflated with a null parent, so its size comes from the FrameLayout params given here and
    // not from the subclass layout's root.
    rootView.addView(LayoutInflater.from(this).inflate(getLayoutId(), null),
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.title_bar_bg));
    fragmentManager = getSupportFragmentManager();
    // Called last, once every shared view exists, with the same bundle used for the restore above.
    initData(savedInstanceState);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // If no presenter exists yet, getPresenter creates and attaches one here and it is detached at
    // once; clearing the field makes a later call build a new one.
    if (getPresenter() != null) {
      getPresenter().detachView();
    }
    presenter = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Picks up a window fragment that is still held by the fragment manager, as after recreation,
    // only when the field is empty.
    if (AppUtil.checkNull(windowFragment)) {
      windowFragment = (WindowSupportFragment) fragmentManager.findFragmentByTag("fragment_window_tag");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // These keys mirror those read in onCreate, so any static field that must survive recreation
    // needs a put here and a get there.
    outState.putSerializable("user", App.mUser);
    outState.putString("session_id_key", ChatConstant.ROOM_ID);
    outState.putString("session_status_key", ChatConstant.SESSION_STATUS);
    outState.putString("RTC_MEDIATYPE", VideoConfig.RTC_MEDIATYPE_VALUE);
    outState.putBoolean("RTC_STATUS",
        VideoConfig.RTC_STATUS_VALUE);
    outState.putString("RTC_ROOM", VideoConfig.RTC_ROOM_VALUE);
    outState.putInt("RTC_COBROWER_STATUS",
        VideoConfig.cobrower_status);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }
}
