/*
 * Shows the protocol page from ChatUtil.getWebChatUrl in a WebView and routes the user onward once
 * they accept. The agree and disagree buttons are enabled only after the page is scrolled to its
 * end. A timer started in initData posts 303 to show a session-end dialog. agreeProtocol records
 * acceptance and, for a logged-in user, sends GO_CHAT_CODE or GO_REQ_ROBOT_CODE. The handler may
 * then ask the server whether the robot was used before, and opens the chat or the guide video.
 */
package com.belnoro.chat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.belnoro.chat.R;
import com.belnoro.chat.base.mvp.BaseActivity;
import com.belnoro.chat.base.mvp.BasePresenter2;
import com.belnoro.chat.common.ConstConfig;
import com.belnoro.chat.contract.ChatController;
import com.belnoro.chat.presenter.EvaluatePresenter;
import com.belnoro.chat.ui.dialog.ChatDialogHelper;
import com.belnoro.chat.ui.fragment.WindowSupportFragment;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.chat.widget.ScroolWebView;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.listener.NetworkCallback;
import okhttp3.Call;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.Logger;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.ToastUtils;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolActivity extends BaseActivity implements ChatController {
    private ScroolWebView webView;
    private String url;
    private Button agreeButton, disagreeButton;
    /**
     * Cancelled on agree, on cancel and in onDestroy, so the 303 timer stops once the user has
     * decided.
     */
    private ScheduledFuture<?> timeoutFuture;
    /**
     * Session-end dialog opened by message 303, kept so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    private LinearLayout rootLayout;

    /**
     * Created while the activity is constructed on the main thread, so every message is handled
     * there, including those sent from network and timer threads. It routes four codes: the
     * robot-usage query, the guide video, the chat and the 303 timeout.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == ConstConfig.GO_REQ_ROBOT_CODE) {
                //判断是否是第一次使用该机器人
                GlobalManager.getInstance().getRobotUsage(App.mUser.its, new NetworkCallback.StringRespBack() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed request falls back to the guide video.
                        Logger.getInstance().error(WindowSupportFragment.class, "getRobotUsage", e);
                        handler.sendEmptyMessage(ConstConfig.GO_PLAY_CODE);
                    }
                    @Override
                    public void onSuccess(Call call, String response) {
                        Logger.getInstance().info(WindowSupportFragment.class, "getRobotUsage:" + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // Only retCode 1 with robotFlag 1 goes straight to the chat. Any other
                            // reply, and a request failure, falls through to 2 and the guide
                            // video. A reply that is not valid JSON also goes to 2.
                            if (object.optInt("retCode") == 1) {
                                JSONObject dataObject = object.optJSONObject("data");
                                if (!AppUtil.checkNull(dataObject)) {
                                    int robotFlag = dataObject.optInt("robotFlag");
                                    // The flag is cached per user, so a later agreeProtocol goes
                                    // straight to the chat when it reads "true".
                                    SPUtils.putString(App.mUser.its + "first_use_robot", robotFlag == 1 ? "true" : "false");
                                    if (robotFlag == 1) {
                                        handler.sendEmptyMessage(ConstConfig.GO_CHAT_CODE);
                                        return;
                                    }
                                }
                            }
                            handler.sendEmptyMessage(ConstConfig.GO_PLAY_CODE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(ConstConfig.GO_PLAY_CODE);
                        }
                    }
                });
            }
            if (msg.what == ConstConfig.GO_PLAY_CODE) {
                // Without a network, only a toast is shown and no screen opens.
                if (!NetWorkUtils.isNetworkConnected(App.getAppCtx())) {
                    ToastUtils.getInsctance().show(activity, "当前网络不可用");
                    return true;
                }
                String animationUrl = ChatUtil.getAnimationUrl();
                // -1 tells PlayerActivity the video has no chat message, and "guide" selects its
                // guide behaviour.
                PlayerActivity.start(activity, animationUrl, "guide", -1);
            }
            if (msg.what == ConstConfig.GO_CHAT_CODE) {
                if (!NetWorkUtils.isNetworkConnected(App.getAppCtx())) {
                    ToastUtils.getInsctance().show(activity, "当前网络不可用");
                    return true;
                }
                ChattingResolvedActivity.startChat(activity, "");
            }
            // The timeout dialog's button dismisses it and closes this screen.
            if (msg.what == 303) {
                dialog = ChatDialogHelper.getInstance().showEndSessionDialog(ProtocolActivity.this, new ChatDialogHelper.SessionEndListener() {
                    @Override
                    public void onEndSession() {
                        ChatDialogHelper.getInstance().dismissDialog(dialog);
                        finish();
                    }
                });
            }
            return true;
        }
    });

    /**
     * NEW_TASK is added only when the context is not an Activity, which Android needs in that
     * case.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ProtocolActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void initViews() {
        webView = findViewById(R.id.chat_protocol_wv);
        rootLayout = findViewById(R.id.chat_protocol_rootview_ll);
        agreeButton = findViewById(R.id.chat_protocol_agree_btn);
        disagreeButton = findViewById(R.id.chat_protocol_notagree_btn);
        // Starts with the gray background; the scroll check swaps in the red one when the end is
        // reached.
        agreeButton.setBackgroundResource(R.drawable.chat_login_guide_btn_bg_gray_shape);
        // initData sets another listener on finishButton after this call. That later listener,
        // which also disconnects, replaces this one.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initWebView();
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);  //支持js
        webSettings.setUseWideViewPort(true);  //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(true);  //支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(true);  //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        // setCacheMode is called again below with LOAD_NO_CACHE, and that later call is the one in
        // effect.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);  //设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  //支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");  //设置编码格式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Links open inside this WebView and add to its history, which onBackPressed steps back
        // through.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 当打开新连接时，使用当前的 WebView，不会使用系统其他浏览器
                view.loadUrl(url);
                return true;
            }
        });
        // Lets a secure page load plain http content; the setting exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //设置android端可以加载http的混合模式
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        url = ChatUtil.getWebChatUrl();
        //webView加载网页
        webView.loadUrl(url);
        //滚动到底部后才可点击按钮
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and above use the platform scroll listener; older versions use
            // ScroolWebView's own callback with the same check.
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Gap between the scaled content height and the bottom of the visible area; a
                    // gap of 10 px or less counts as the end. Example: content 1000 at scale 2
                    // gives 2000, and height 1200 plus scrollY 795 gives 1995. The gap is 5, so
                    // both buttons are enabled. Nothing here disables them again.
                    float scaleTop = Math.abs(webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY()));
                    if (scaleTop >= 0 && scaleTop <= 10) {
                        agreeButton.setEnabled(true);
                        disagreeButton.setEnabled(true);
                        agreeButton.setBackgroundResource(R.drawable.chat_login_guide_btn_bg_red_shape);
                    }
                }
            });
        } else {
            webView.setOnScrollChangedCallback(new ScroolWebView.OnScrollChangedListener() {
                @Override
                public void onScrollChange(int l, int t, int oldLeft, int oldTop) {
                    float scaleTop = Math.abs(webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY()));
                    if (scaleTop >= 0 && scaleTop <= 10) {
                        agreeButton.setEnabled(true);
                        disagreeButton.setEnabled(true);
                        agreeButton.setBackgroundResource(R.drawable.chat_login_guide_btn_bg_red_shape);
                    }
                }
            });
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_protocol;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        initViews();
        // Toolbar back and the finish button both disconnect before closing, while cancelProtocol
        // closes without disconnecting.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalManager.getInstance().disConnect();
                finish();
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalManager.getInstance().disConnect();
                finish();
            }
        });
        //超时后弹出提示框
        timeoutFuture = PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                // The delay is the sum of the two tip constants in milliseconds. The task runs on
                // the timer pool, so it only posts 303 and the dialog is shown from the handler.
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(303);
                }
            }
        }, Constant.TIPS_TIME_THREE_MINUTES + Constant.TIPS_TIME_FOURE_MINUTES,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Logged-in users have their acceptance saved locally and reported with the stored protocol
     * version. They then go to the chat if first_use_robot is cached as "true", and otherwise to
     * the robot-usage query. Users who are not logged in need a network; without one the method
     * returns and the screen stays open. sendEmptyMessage only queues, so finish() below runs
     * before the routing message is handled.
     */
    public void agreeProtocol(View view) {
        if (!AppUtil.checkNull(timeoutFuture))
            timeoutFuture.cancel(true);
        if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
            SPUtils.putString(App.mUser.its + "protocol", "true");
            GlobalManager.getInstance().postUpdateProtocol(App.mUser.its,
                    SPUtils.getString(App.mUser.its + "protocol_version"), 1);
            //判断是否是第一次使用该机器人
            if (AppUtil.isEqual(SPUtils.getString(App.mUser.its + "first_use_robot"), "true")) {
                handler.sendEmptyMessage(ConstConfig.GO_CHAT_CODE);
            } else
                handler.sendEmptyMessage(ConstConfig.GO_REQ_ROBOT_CODE);
        } else {
            if (!NetWorkUtils.isNetworkConnected(App.getAppCtx())) {
                return;
            }
            // Channel MORTGAGE opens the chat and BRILALIX plays the guide video. Any other channel
            // only closes this screen.
            if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE")) {
                ChattingResolvedActivity.startChat(activity, "");
            }
            if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                String url = ChatUtil.getAnimationUrl();
                PlayerActivity.start(activity, url, "guide", -1);
            }
        }
        finish();
    }

    /**
     * The presenter is the EvaluatePresenter built by initToolbar.
     */
    @Override
    public BasePresenter2 createPresenter() {
        return initToolbar();
    }

    /**
     * Stops the timer and closes without disconnecting or recording anything.
     */
    public void cancelProtocol(View view) {
        if (!AppUtil.checkNull(timeoutFuture))
            timeoutFuture.cancel(true);
        finish();
    }

    public EvaluatePresenter initToolbar() {
        return new EvaluatePresenter();
    }

    @Override
    public void onBackPressed() {
        // Steps back through pages opened in the WebView first. Only at the first page does it
        // disconnect and leave.
        if (webView.canGoBack())
            webView.goBack();
        else {
            GlobalManager.getInstance().disConnect();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Messages still queued are dropped, and the timer is cancelled so no 303 arrives after
        // the screen is gone.
        webView.destroy();
        handler.removeCallbacksAndMessages(null);
        if (!AppUtil.checkNull(timeoutFuture))
            timeoutFuture.cancel(true);
        ChatDialogHelper.getInstance().dismissDialog(dialog);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the WebView's own pause and resume in step with the activity lifecycle.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
}
