/*
 * Hosts a customer-service chat page in a WebView that this fragment creates and places in the
 * layout, driving it through a WebViewManager built in initView and loaded in initListeners from
 * the "onlinechat.key" argument. Leaving goes through showEndDialog: ending sends
 * PageMethods.closeSession() to the page, blanks the WebView and navigates back, while a logged-in
 * user may instead hold the chat. Holding navigates back and posts a seven-minute TimeoutTask on
 * timerHandler. Showing the fragment again cancels that task, and onHiddenChanged compares
 * elapsed-realtime stamps so that a hold longer than seven minutes is still closed on return.
 * onDestroy removes any pending task before tearing the WebView down.
 */
package com.brilalix.com.branch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.brilalix.com.R;
import com.brilalix.com.action.OnlineChatAction;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.widget.WebViewManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class OnlineChatFragment extends BaseFragment {
    private static final String TAG = OnlineChatFragment.class.getSimpleName();
    private OnlineChatAction chatAction;
    private WebViewManager chatWidget;
    private LinearLayout chatContainer;
    private WebView webView;
    private String chatKey;
    private AppCompatTextView titleView;
    private String serviceTitle;
    private String endMessage;
    private String endText;
    private String cancelText;
    private String holdText;
    private String language;
    private String loginStatus;
    private String from;
    private LinearLayout toolbar;
    /**
     * A single Runnable instance, so the object passed to postDelayed is the same one later
     * cancelled with removeCallbacks in onHiddenChanged and onDestroy.
     */
    private OnlineChatFragment.TimeoutTask timeoutTask;

    private Handler timerHandler;
    /**
     * elapsedRealtime stamp taken when a logged-in chat is hidden; it stays 0 until the first
     * hide, which onHiddenChanged reads as never backgrounded.
     */
    private long backgroundTime;
    private long foregroundTime;

    private ImageView backButton;

    /**
     * Runs on timerHandler once a held chat reaches its limit: it closes the session and blanks
     * the page like closeChat, but removes this fragment from the activity instead of navigating
     * back.
     */
    class TimeoutTask implements Runnable {
        @Override
        public void run() {
            Logger.debug(TAG, "over settings time.so close online chat:#3");
            sendCloseSession();
            chatWidget.loadBlankPage();
            getMainActivity().removeFragment(OnlineChatFragment.this);
            Logger.debug(TAG, "end the timer.");
        }
    }

    /**
     * The script literal has no scheme, so the lowercase prefix check adds one and the page
     * receives javascript:PageMethods.closeSession(); the null callback means the result is not
     * read.
     */
    public void sendCloseSession() {
        String closeSessionJs = "PageMethods.closeSession()";
        Logger.debug(TAG, closeSessionJs);
        if (!TextUtils.isEmpty(closeSessionJs)) {
            if (!closeSessionJs.toLowerCase(Locale.ENGLISH).startsWith("javascript:")) {
                closeSessionJs = "javascript:" + closeSessionJs;
            }
            evaluateWithCallback(chatWidget, closeSessionJs, null);
        }
    }

    public void evaluateWithCallback(WebViewManager widget, String js, ValueCallback<String> callback) {
        widget.evaluateJs(js, callback);
    }

    /**
     * Ends the chat in a fixed order: the session close script first, then the blank page, then
     * goBackFragment(true) through closePage.
     */
    private void closeChat() {
        sendCloseSession();
        chatWidget.loadBlankPage();
        closePage();
    }

    /**
     * Navigates away with goBackFragment(false), unlike closePage which passes true, and keeps the
     * chat alive for 420000 ms (7 × 60 × 1000) before TimeoutTask runs.
     */
    private void startTimer() {
        getMainActivity().goBackFragment(false);
        Logger.debug(TAG, "start the timer.");
        // Close the held chat after 7 minutes
        timerHandler.postDelayed(timeoutTask, 420000L);
    }

    /**
     * Both the icon and its surrounding frame open the end dialog, so a tap anywhere in the back
     * area asks before leaving.
     */
    public void bindBackButton(View container) {
        FrameLayout backContainer = container.findViewById(R.id.flBack);
        backButton = container.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDialog();
            }
        });

        backContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDialog();
            }
        });
    }

    @Override
    public void initView(View container, Bundle savedInstanceState) {
        toolbar = container.findViewById(R.id.layoutToolbar);
        titleView = container.findViewById(R.id.tvTitle);
        chatContainer = container.findViewById(R.id.llOnlineChat);

        toolbar.setVisibility(View.VISIBLE);

        // Must run after titleView is found, because loadLanguageTexts writes the title into it.
        loadLanguageTexts();
        bindBackButton(container);

        // The WebView is built in code with the main activity as its context and made to fill the
        // chat container.
        webView = new WebView(this.getMainActivity());
        ViewGroup.LayoutParams chatLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(chatLayoutParams);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        chatContainer.addView(webView);

        // The manager ties the activity, this fragment, the WebView and the chat action together;
        // the chained call sets up callbacks and then web settings before initListeners loads any
        // URL.
        this.chatAction = new OnlineChatAction(this);
        this.chatWidget = new WebViewManager(
                this.getMainActivity(),
                this,
                this.webView,
                this.chatAction,
                "ONLINECHAT"
        );

        chatWidget.setupCallbackPattern().initWebSettings();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_onlinechat;
    }

    @Override
    public void initListeners() {
        // Relies on initView having built chatWidget for loadUrl; timerHandler and timeoutTask are
        // created here, so startTimer and onDestroy depend on this having run.
        timerHandler = new ChatHandler(this);
        timeoutTask = new OnlineChatFragment.TimeoutTask();
        // chatKey is kept so reloadChat can load the same URL again; a loginStatus of "login"
        // selects the hold behaviour throughout the fragment.
        chatKey = getArguments().getString("onlinechat.key");
        loginStatus = getArguments().getString("login_status.key");
        chatWidget.loadUrl(chatKey);
    }

    @Override
    public void initData() {

    }

    private class ChatHandler extends Handler {
        private WeakReference<OnlineChatFragment> fragmentRef;

        public ChatHandler(OnlineChatFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    @Override
    public boolean isFullScreen() {
        // Shows the end dialog instead of leaving directly, and returns true to the caller.
        this.showEndDialog();
        return true;
    }

    /**
     * "TW" and "CN" pick their own strings and return early; any other code, null or empty falls
     * through to English. Example: "JP" reaches default, breaks out of the switch and gets the _en
     * texts. Also re-run each time the fragment is shown again.
     */
    public void loadLanguageTexts() {
        language = getArguments().getString("onlinechat_lang.key");
        from = getArguments().getString("onlinechat_from.key");
        if (!TextUtils.isEmpty(language)) {
            switch (language) {
                case "TW":
                    serviceTitle = getString(R.string.customer_service_tw);
                    endMessage = getString(R.string.end_the_conversation_tw);
                    cancelText = getString(R.string.cancel_tw);
                    holdText = getString(R.string.hold_tw);
                    endText = getString(R.string.end_tw);
                    titleView.setText(serviceTitle);
                    return;
                case "CN":
                    serviceTitle = getString(R.string.customer_service_cn);
                    endMessage = getString(R.string.end_the_conversation_cn);
                    cancelText = getString(R.string.cancel_cn);
                    holdText = getString(R.string.hold_cn);
                    endText = getString(R.string.end_cn);
                    titleView.setText(serviceTitle);
                    return;
                default:
                    break;
            }
        }
        serviceTitle = getString(R.string.customer_service_en);
        endMessage = getString(R.string.end_the_conversation_en);
        cancelText = getString(R.string.cancel_en);
        holdText = getString(R.string.hold_en);
        endText = getString(R.string.end_en);
        titleView.setText(serviceTitle);
    }

    /**
     * Logged-in users get End and Hold, where Hold starts the timeout timer; others get End and
     * Cancel, with no callback for Cancel. Both End buttons call closeChat.
     */
    public void showEndDialog() {
        if ("login".equals(loginStatus)) {
            DialogUtils.showTwoButtonDialog(getContext(), endMessage, endText, holdText, new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                    OnlineChatFragment.this.closeChat();
                }
            }, new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                    OnlineChatFragment.this.startTimer();
                }
            }).show();
        } else {
            DialogUtils.showTwoButtonDialog(getContext(), endMessage, endText, cancelText, new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                    OnlineChatFragment.this.closeChat();
                }
            }, null).show();
        }
    }

    /**
     * Puts a logged-in chat on hold with a timeout; otherwise ends the chat
     */
    public void handleSessionEnd() {

        if ("login".equals(loginStatus)) {
            this.startTimer();
        } else {
            this.closeChat();
        }
    }

    /**
     * The null checks cover calls made before initView or initListeners have set the widget and
     * key.
     */
    public void reloadChat() {
        if (chatWidget != null && chatKey != null) {
            chatWidget.loadUrl(chatKey);
        }
    }

    public void closePage() {
        getMainActivity().goBackFragment(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // Removing the pending timeout first keeps TimeoutTask from running after the fragment and
        // WebView are gone.
        timerHandler.removeCallbacks(timeoutTask);
        webView.clearCache(true);
        webView.clearHistory();
        if (this.chatWidget != null) {
            this.chatWidget.destroyWebView();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only logged-in chats record a hide time, because only they can be put on hold.
        if (hidden) {
            if ("login".equals(loginStatus)) {
                Logger.debug(TAG, "OnlineChat Hidden is true");
                backgroundTime = SystemClock.elapsedRealtime();
                Logger.debug(TAG, "time to background:" + backgroundTime);
            }
        } else {
            // Showing again reloads the texts, then for a logged-in chat cancels the pending
            // timeout and closes the chat itself if the hold ran too long. Example: hidden at
            // 1,000,000 ms and shown at 1,430,000 ms gives 430,000 ≥ 420,000, so closeChat runs;
            // shown at 1,300,000 ms gives 300,000, and the chat stays open with no timer.
            getMainActivity().hideLoading();
            loadLanguageTexts();
            Logger.debug(TAG, "OnlineChat hidden is false");
            if ("login".equals(loginStatus)) {
                foregroundTime = SystemClock.elapsedRealtime();
                Logger.debug(TAG, "time to foreground#1:" + foregroundTime);
                timerHandler.removeCallbacks(timeoutTask);
                // A backgroundTime of 0 means no hide was recorded, so the difference would not
                // measure a hold.
                if (backgroundTime != 0 && (foregroundTime - backgroundTime) >= 420000L) {
                    Logger.debug(TAG, "over settings time.so close online chat:#2");
                    timerHandler.removeCallbacks(timeoutTask);
                    closeChat();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
    }

}
