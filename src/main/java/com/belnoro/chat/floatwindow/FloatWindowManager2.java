/*
 * Shows an in-app floating icon over one Activity and a separate hint bubble beside it, and
 * switches the icon's content between a plain icon, co-browsing controls, a call panel and a hint
 * layout according to the shared displayMode. Callers build the manager from an Activity, call
 * createFloatView before createHintView, since the hint copies the icon's y position, then
 * bindTouchListener, and enable listening before refresh or showHint can add anything. Dragging,
 * keyboard changes and hide all write the static savedY, which the next refresh or new manager
 * reuses as the icon's height. Every refresh restarts a 3-second timer that fades the plain icon
 * from full to 0.3 alpha, and the static fadeDone flag then stops further fades.
 */
package com.belnoro.chat.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.R;
import com.belnoro.chat.common.ConstConfig;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.chat.widget.TouchView;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DisplayUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatWindowManager2 {

    /**
     * Master switch checked by canShowFloat and the keyboard listener; while false nothing is
     * added to the window manager and keyboard layout changes are ignored.
     */
    private boolean listeningEnabled = false;

    /**
     * Second window holding only a text bubble; it is kept level with the float icon by receiving
     * the same vertical deltas the icon really moved.
     */
    class HintWindow {

        private TextView hintText;

        WindowManager.LayoutParams params;

        private boolean added;

        /**
         * Must run after the float view's createView, because it reads floatView.getParams().y to
         * start at the same height as the icon.
         */
        public void createView() {

            hintText = new TextView(activityRef.get());
            hintText.setVisibility(View.INVISIBLE);
            hintText.setGravity(Gravity.CENTER);
            hintText.setBackgroundResource(R.drawable.chat_float_content_hint);
            params = new WindowManager.LayoutParams();
            params.width = DisplayUtil.dp2px(App.getAppCtx(), 150);
            params.height = DisplayUtil.dp2px(App.getAppCtx(), 50);
            params.x = DisplayUtil.dp2px(App.getAppCtx(), 50);
            params.y = floatView.getParams().y;
            params.format = PixelFormat.TRANSLUCENT;
            // Not focusable and not touchable, so the bubble never takes input and touches pass
            // through to what lies below it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            // With RIGHT gravity, x is measured from the right edge, so the bubble sits 50dp in
            // from the right, left of the icon.
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        /**
         * No clamping here; the caller passes the icon's already-clamped delta. The layout is
         * pushed to the window manager only while the bubble is attached, otherwise the new y is
         * simply kept for the next show.
         */
        public void moveBy(int diff) {
            params.y += diff;
            if (added) {
                windowManager.updateViewLayout(hintText, params);
            }
        }

        /**
         * Also changes the icon's alpha: normal mode hides the bubble and dims the icon to 0.3,
         * hint mode shows the bubble at full icon alpha, and other modes change nothing.
         */
        public void updateVisibility() {
            if (displayMode == DISPLAY_MODE_NORMAL) {
                hintText.setVisibility(View.GONE);
                floatView.setAlpha(0.3f);
            } else if (displayMode == DISPLAY_MODE_HINT) {
                hintText.setVisibility(View.VISIBLE);
                floatView.setAlpha(1.0f);
            } else {
                return;
            }
        }

        public TextView getText() {
            return hintText;
        }

        /**
         * Re-reads the icon's y at each show so a bubble added after a drag appears beside the
         * icon; the added flag keeps a second addView of the same view from happening.
         */
        public void show() {

            if (!canShowFloat()) {
                return;
            }
            if (added) {
                return;
            }
            params.y = floatView.getParams().y;
            windowManager.addView(hintText, params);
            added = true;

        }

        /**
         * The added flag is cleared even when windowManager is null, so a later show will add the
         * view again.
         */
        private void removeHint() {
            if (added) {
                if (!AppUtil.checkNull(windowManager)) {
                    windowManager.removeViewImmediate(hintText);
                }
                added = false;
            }
        }
    }

    /**
     * The draggable icon window: a TouchView wrapping the inflated layout, whose child groups are
     * shown or hidden by updateLayout according to displayMode and the co-browsing flags in
     * VideoConfig.
     */
    class FloatWindowView {

        private TouchView touchView;

        private View rootView;

        private FrameLayout.LayoutParams contentParams;

        private LinearLayout normalLayout;

        private LinearLayout cobrowLayout;

        private LinearLayout hintRoot;

        private TextView normalText;

        private TextView synergyText;

        private FrameLayout cobrowRoot;

        private FrameLayout callRoot;

        private TextView callMsg;

        private ImageView callIcon;

        private ImageView normalIcon;

        private ImageView pauseIcon;

        private TextView callText;

        private TextView callTimer;

        private TextView cobrowTime;

        private TextView cobrowMsg;

        private TextView cobrowStop;

        private Button stopCancelButton;

        private Button stopOkButton;

        /**
         * Mirrors the last value passed to setPaused; true means the pause image is showing, i.e.
         * sharing is running and the button offers to pause.
         */
        private boolean paused = false;

        /**
         * This same object is read and mutated by the drag listener, the keyboard listener and the
         * hint window, so changes to y made anywhere are seen by all of them.
         */
        private WindowManager.LayoutParams params;

        private ImageView cobrowIcon;

        private FloatActionListener actionListener;

        /**
         * True only between a successful addView in refresh and removeViewImmediate in hide;
         * moveBy skips updateViewLayout while it is false.
         */
        private boolean shown = false;

        /**
         * Inflates the layout, looks up every child view and wires all click handlers; it also
         * resets the co-browsing confirm state to the normal row, so a freshly created window
         * never opens on the stop confirmation.
         */
        private void initViews() {

            rootView = inflater.inflate(R.layout.chat_float_window_image_layout, null);

            callRoot = rootView.findViewById(R.id.chat_float_window_call_root_fl);

            cobrowRoot = rootView.findViewById(R.id.chat_float_window_cobrow_root_fl);

            hintRoot = rootView.findViewById(R.id.chat_float_window_hint_root_fl);

            callText = rootView.findViewById(R.id.chat_float_window_call_tv);

            callIcon = rootView.findViewById(R.id.chat_float_window_call_iv);

            callMsg = rootView.findViewById(R.id.chat_float_window_call_msg_iv);

            callTimer = rootView.findViewById(R.id.chat_float_window_call_timer_tv);

            // Tapping the call icon reports a click and then a dismiss to the listener, in that
            // order, with no animation; nothing happens if no listener was set.
            callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtil.checkNull(actionListener)) {
                        Logger.getInstance().info(ChatSDKManager.class, "onClick call:onFloatClick");

                        actionListener.onFloatClick();
                        actionListener.onFloatDismiss();
                    }
                }
            });

            normalLayout = rootView.findViewById(R.id.content_ll_1);
            cobrowLayout = rootView.findViewById(R.id.content_ll_2);

            cobrowMsg = rootView.findViewById(R.id.chat_float_window_cobrower_msg);
            cobrowStop = rootView.findViewById(R.id.chat_float_window_cobrower_stop);
            cobrowTime = rootView.findViewById(R.id.chat_float_window_cobrower_time);
            pauseIcon = rootView.findViewById(R.id.chat_float_window_cobrower_pause);

            stopCancelButton = rootView.findViewById(R.id.chat_float_window_cobrower_stop_cancel);
            stopOkButton = rootView.findViewById(R.id.chat_float_window_cobrower_stop_ok);

            cobrowIcon = rootView.findViewById(R.id.chat_float_window_cobrower_iv);

            //协同
            synergyText = rootView.findViewById(R.id.chat_float_window_normal_synergy_iv);

            // Cancel on the stop confirmation: returns to the normal row and records ui status 0
            // so a later updateLayout keeps that row.
            stopCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    VideoConfig.cobrower_ui_status = 0;
                    normalLayout.setVisibility(View.VISIBLE);
                    cobrowLayout.setVisibility(View.GONE);
                    cobrowMsg.setSelected(true);

                }
            });

            // Confirm on the stop confirmation ends the session: both co-browsing statuses go to
            // 0, the timer stops, a hangup message is passed on and the video call is stopped.
            stopOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    VideoConfig.cobrower_ui_status = 0;
                    VideoConfig.cobrower_status = 0;

                    setPaused(false);
                    VideoManager.getInstance().stopDesktopTimer();

                    cobrowRoot.setVisibility(View.GONE);
                    normalLayout.setVisibility(View.VISIBLE);

                    cobrowLayout.setVisibility(View.GONE);
                    GlobalManager.getInstance().handleVidyoMessage(
                            activityRef.get().getResources().getString(R.string.chat_co_brower_end),
                            "hangup");

                    VideoManager.getInstance().stopVideoCall();

                    // hide removes the window and saves its y; setMode then stores normal mode and
                    // calls refresh, which adds the window back as the plain icon if canShowFloat
                    // still allows it.
                    hide();
                    setMode(DISPLAY_MODE_NORMAL);
                }
            });

            // The stop text does not end anything by itself; it swaps to the confirm row with the
            // cancel and OK buttons and records ui status 1.
            cobrowStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    VideoConfig.cobrower_ui_status = 1;
                    normalLayout.setVisibility(View.GONE);
                    cobrowLayout.setVisibility(View.VISIBLE);

                }
            });

            // Starts on the normal row; updateLayout later picks the row from cobrower_ui_status
            // on each refresh.
            VideoConfig.cobrower_ui_status = 0;
            normalLayout.setVisibility(View.VISIBLE);
            cobrowLayout.setVisibility(View.GONE);

            // Toggles co-browsing through cobrower_status: 1 (sharing) goes to 2 (paused) and 2
            // goes back to 1; status 4 only shows the resume image, and any other status does
            // nothing.
            pauseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Activity act = activityRef.get();
                    if (AppUtil.checkNull(act)) {
                        return;
                    }
                    // Status 4 is left unchanged here; only the image is set to resume.
                    if (VideoConfig.cobrower_status == 4) {
                        setPaused(false);
                        return;
                    }

                    // Pause path: the status changes first, the resume image is shown, a local
                    // message is posted, the peer is told with a pause message and screen sharing
                    // is turned off last.
                    if (VideoConfig.cobrower_status == 1) {
                        VideoConfig.cobrower_status = 2;

                        setPaused(false);
                        GlobalManager.getInstance().handleVidyoMessage(
                                act.getResources().getString(R.string.chat_pause_co_brower),
                                "pause_cobrower");

                        // Message sent to the peer: a random UUID as MsgId, the type string, empty
                        // EnableVideo and Content, and an empty UserData object.
                        JSONObject jObj = new JSONObject();
                        JSONObject jData = new JSONObject();
                        try {
                            jObj.put("MsgId", UUID.randomUUID().toString());
                            jObj.put("MsgType", "Co-browsing_Pause");
                            jObj.put("EnableVideo", "");
                            jObj.put("Content", "");
                            jObj.put("UserData", jData);
                            GlobalManager.getInstance().sendCobwerMsg(jObj.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // History for the current page is uploaded only if the flag was set by an
                        // earlier toggle; the flag is then cleared for the page id "ocsappchat"
                        // and set for every other page.
                        if (ChatConstant.sIsNeedCallCobwer) {
                            GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
                        }

                        if (ChatConstant.sCurrentPageId.equals("ocsappchat")) {
                            ChatConstant.sIsNeedCallCobwer = false;
                        } else {
                            ChatConstant.sIsNeedCallCobwer = true;
                        }

                        VideoManager.getInstance().shareScreen(false);
                        return;
                    }

                    // Resume path mirrors the pause path: status back to 1, pause image shown, a
                    // start message sent, and screen sharing turned back on.
                    if (VideoConfig.cobrower_status == 2) {
                        //点击继续
                        VideoConfig.cobrower_status = 1;
                        setPaused(true);
                        GlobalManager.getInstance().handleVidyoMessage(
                                act.getResources().getString(R.string.chat_restore_co_brower),
                                "start_cobrower");

                        JSONObject jObj = new JSONObject();
                        JSONObject jData = new JSONObject();
                        try {
                            jObj.put("MsgId", UUID.randomUUID().toString());
                            jObj.put("MsgType", "Co-browsing_Start");
                            jObj.put("EnableVideo", "");
                            jObj.put("Content", "");
                            jObj.put("UserData", jData);
                            GlobalManager.getInstance().sendCobwerMsg(jObj.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (ChatConstant.sIsNeedCallCobwer) {
                            GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
                        }

                        if (ChatConstant.sCurrentPageId.equals("ocsappchat")) {
                            ChatConstant.sIsNeedCallCobwer = false;
                        } else {
                            ChatConstant.sIsNeedCallCobwer = true;
                        }

                        VideoManager.getInstance().shareScreen(true);
                        return;
                    }
                }
            });

            cobrowIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtil.checkNull(actionListener)) {

                        actionListener.onFloatClick();
                        actionListener.onFloatDismiss();
                    }
                }
            });

            normalIcon = rootView.findViewById(R.id.chat_float_window_text_iv_1);

            // Once the shared fade has finished in any earlier window, a new icon starts dimmed at
            // 0.3 rather than at full alpha.
            if (fadeDone) {
                normalIcon.setAlpha(0.3f);
            }

            normalText = rootView.findViewById(R.id.chat_float_window_text_iv_2);

            // A tap is ignored when it comes too soon after the previous one or when no listener
            // is set; otherwise the icon bounces and the click and dismiss callbacks run only
            // after the 500ms animation ends.
            normalIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //防止连续点击
                    if (ChatUtil.isFastClick()) {
                        return;
                    }

                    if (AppUtil.checkNull(actionListener)) {
                        return;
                    }

                    bounceView(normalIcon, new FinishListener() {
                        @Override
                        public void onFinished() {
                            Logger.getInstance().info(ChatSDKManager.class, "onClick normal:onFloatClick");
                            actionListener.onFloatClick();
                            actionListener.onFloatDismiss();
                        }
                    });
                }
            });

        }

        private void updateTexts() {
            cobrowStop.setText(ChatUtil.getEndText());
            stopCancelButton.setText(ChatUtil.getCancelText());
            stopOkButton.setText(ChatUtil.getConfirmText());
            callText.setText(VideoConfig.members);
        }

        private boolean isSynergyMode() {
            return displayMode == DISPLAY_MODE_SYNERGY;
        }

        private boolean isCobrowMode() {
            return displayMode == DISPLAY_MODE_COBROWER;
        }

        private boolean isNormalMode() {
            return displayMode == DISPLAY_MODE_NORMAL;
        }

        private boolean isCallMode() {
            return displayMode == DISPLAY_MODE_CALL;
        }

        private boolean isHintMode() {
            return displayMode == DISPLAY_MODE_HINT;
        }

        /**
         * Starts with the call and co-browsing groups hidden, then turns on what the current mode
         * needs, so switching modes never leaves a previous mode's group visible.
         */
        private void updateLayout() {

            callRoot.setVisibility(View.GONE);
            cobrowRoot.setVisibility(View.GONE);

            // The confirm row choice is independent of displayMode; any ui status other than 0 or
            // 1 leaves both rows as they were.
            if (VideoConfig.cobrower_ui_status == 1) {
                normalLayout.setVisibility(View.GONE);
                cobrowLayout.setVisibility(View.VISIBLE);
            } else if (VideoConfig.cobrower_ui_status == 0) {
                normalLayout.setVisibility(View.VISIBLE);
                cobrowLayout.setVisibility(View.GONE);
                cobrowMsg.setSelected(true);
            }

            // Co-browsing mode shows the co-browse icon in place of the normal icon and hides the
            // hint group.
            if (displayMode == DISPLAY_MODE_COBROWER) {
                cobrowIcon.setVisibility(View.VISIBLE);
                normalIcon.setVisibility(View.GONE);

                hintRoot.setVisibility(View.GONE);
                cobrowRoot.setVisibility(View.VISIBLE);

                // Paused (2) or status 4 shows the resume image; sharing (1) shows the pause
                // image; other statuses keep the current image.
                if (VideoConfig.cobrower_status == 2 ||
                        VideoConfig.cobrower_status == 4) {
                    setPaused(false);
                }

                if (VideoConfig.cobrower_status == 1) {
                    setPaused(true);
                }

            } else if (displayMode == DISPLAY_MODE_SYNERGY) {
                cobrowIcon.setVisibility(View.GONE);
                normalIcon.setVisibility(View.GONE);

                hintRoot.setVisibility(View.GONE);
                cobrowRoot.setVisibility(View.VISIBLE);

                if (VideoConfig.cobrower_status == 1) {
                    setPaused(true);
                }

                if (VideoConfig.cobrower_status == 2 ||
                        VideoConfig.cobrower_status == 4) {
                    setPaused(false);
                }

            } else if (displayMode == DISPLAY_MODE_CALL) {
                // Call mode only shows the call group; the co-browse icon's visibility is left as
                // a previous mode set it.
                normalIcon.setVisibility(View.GONE);
                callRoot.setVisibility(View.VISIBLE);
                hintRoot.setVisibility(View.GONE);

            } else if (displayMode == DISPLAY_MODE_NORMAL) {
                // Normal mode shows the icon and the hint group and hides both session groups.
                normalIcon.setVisibility(View.VISIBLE);
                hintRoot.setVisibility(View.VISIBLE);
                callRoot.setVisibility(View.GONE);
                cobrowRoot.setVisibility(View.GONE);
            } else if (displayMode == DISPLAY_MODE_HINT) {
                hintRoot.setVisibility(View.VISIBLE);

            }
        }

        public WindowManager.LayoutParams getParams() {
            return params;
        }

        public void setAlpha(float alpha) {
            normalIcon.setAlpha(alpha);
        }

        /**
         * Writes the static displayMode shared by every manager and redraws at once via refresh.
         */
        public void setMode(int mode) {
            displayMode = mode;
            refresh();
        }

        public void setText(String text) {
            normalText.setText(text);
            callMsg.setText(text);
            synergyText.setText(text);
        }

        /**
         * Only swaps the button image and records the flag; it does not change cobrower_status or
         * sharing.
         */
        public void setPaused(boolean pause) {

            if (!AppUtil.checkNull(pauseIcon)) {
                pauseIcon.setImageResource(pause ? R.mipmap.chat_float_synergey_pause : R.mipmap.chat_float_synergey_resume);
            }
            this.paused = pause;
        }

        /**
         * Worked example with a 2000px screen and 60dp as 180px: y 100 moved by -150 becomes -50
         * and is clamped to 0; y 1800 moved by +50 gives a bottom of 2030, which is past 2000, so
         * the move is undone and y stays 1800 rather than snapping to the edge.
         */
        public void moveBy(int diff) {
            params.y += diff; //计算不能超出顶部，底部
            //上
            params.y = params.y < 0 ? 0 : params.y;
            //低
            int bottom = params.y + DisplayUtil.dp2px(App.getAppCtx(), 60);

            // The bottom check reverts the whole diff, so a large downward drag near the bottom
            // can stop short of the edge.
            params.y = bottom > DisplayUtil.getHeight(App.getAppCtx()) ? params.y - diff : params.y;

            if (shown) {
                windowManager.updateViewLayout(touchView, params);
            }
        }

        public void setTouch(View.OnTouchListener touch) {
            touchView.setOnTouchListener(touch);
        }

        public void setTimeText(String timeText) {
            cobrowTime.setText(timeText);
            callTimer.setText(timeText);
        }

        public boolean isShown() {
            return shown;
        }

        /**
         * Builds the window parameters and view tree but does not add the window; refresh adds it
         * the first time it runs with canShowFloat true.
         */
        public void createView() {
            params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.x = 0;

            //其他地方可设置位置后 保存,下次重新打开自动加载
            params.y = (int) (displayMetrics.heightPixels / 1.4197662f);

            // Only seeds savedY with the default height when none is saved yet; wasAtTop keeps a
            // deliberately saved top position of 0 from being replaced. For example a 2000px-high
            // display gives a default y of 1408.
            if (FloatWindowManager2.savedY == 0 && !wasAtTop) {
                FloatWindowManager2.savedY = params.y;
            }

            params.format = PixelFormat.TRANSLUCENT;
            // Not touch-modal, so touches outside the icon still reach the Activity beneath, and
            // not focusable, so the keyboard and key events stay with the Activity.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

            // Uses the Activity itself as context, so the reference must still be alive when this
            // runs.
            touchView = new TouchView(activityRef.get());

            contentParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            initViews();
            touchView.addView(rootView, contentParams);
        }

        public void setVisibility(int visibility) {
            normalText.setVisibility(visibility);
            callMsg.setVisibility(visibility);
            synergyText.setVisibility(visibility);
        }

        /**
         * The call text gets the raw name and the co-browsing message gets it inside a
         * language-specific pattern; Traditional Chinese is the fallback when neither Simplified
         * nor English applies. For a name "peer" in English the message reads "Browsing with
         * peer".
         */
        public void setPeerName(String name) {
            callText.setText(name);
            String format = "與%s協同瀏覽中";

            if (AppUtil.isSimple()) {
                format = "与%s协同浏览中";
            } else if (AppUtil.isEnglish()) {
                format = "Browsing with %s";
            }

            cobrowMsg.setText(String.format(format, name));
        }

        /**
         * Saving y on removal is what lets the next refresh or the next manager reopen the icon at
         * the same height.
         */
        public void hide() {
            if (shown) {
                windowManager.removeViewImmediate(touchView);
                shown = false;
                savedY = params.y;
            }
            // Leaving hint mode on hide means the next refresh draws the plain icon; the hint
            // bubble window itself is not removed here.
            if (displayMode == DISPLAY_MODE_HINT) {
                displayMode = DISPLAY_MODE_NORMAL;
            }
        }

        /**
         * Adds the window on first use or redraws it, then resizes, sets alpha and reschedules the
         * fade; it stops early if canShowFloat fails, the Activity has been collected, or its
         * FragmentManager is destroyed.
         */
        public void refresh() {

            //必须初始化后才可显示
            if (!canShowFloat()) {
                return;
            }

            // Texts are refreshed before the Activity check, so they are up to date even when the
            // window is not added this time.
            updateTexts();

            if (AppUtil.checkNull(activityRef.get())) {
                return;
            }

            if (fragmentManager.isDestroyed()) { //如果fragment销毁则不能弹出
                return;
            }

            if (!shown) {//show
                // A saved y of 0 is treated as unset here, so the window keeps its current y in
                // that case.
                if (savedY != 0) {
                    params.y = savedY;
                }
                windowManager.addView(touchView, params);
                updateLayout();
                shown = true;
            } else {
                updateLayout();
            }

            updateIcon();

            // Runs after the window is added, since updateSize calls updateViewLayout on the touch
            // view.
            updateSize();

            // Resets alpha each time, because a mode change may have left the icon at a different
            // value.
            if (fadeDone) {
                normalIcon.setAlpha(0.3f);
            } else {
                normalIcon.setAlpha(1.0f);
            }
            //每次刷新都重新开始延时淡出
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // fadeOut itself returns early if the fade is already done or running, so
                    // rescheduling here is cheap.
                    fadeOut(new AlphaListener() {
                        @Override
                        public void onAlphaChanged(float alpha) {
                            normalIcon.setAlpha(alpha);
                        }
                    });
                }
            });
        }

        /**
         * Widths per mode: 250dp for co-browsing, 235dp for synergy, 50dp for normal and hint,
         * 150dp for call; other modes keep the previous width.
         */
        public void updateSize() {
            if (isCobrowMode()) {
                params.width = DisplayUtil.dp2px(App.getAppCtx(), 250);
                windowManager.updateViewLayout(touchView, params);
            }

            if (isSynergyMode()) {
                params.width = DisplayUtil.dp2px(App.getAppCtx(), 235);
                windowManager.updateViewLayout(touchView, params);
            }

            if (isNormalMode() || isHintMode()) {
                params.width = DisplayUtil.dp2px(App.getAppCtx(), 50);
            }

            if (isCallMode()) {
                params.width = DisplayUtil.dp2px(App.getAppCtx(), 150);
            }

            // Forces y to savedY on every resize, including 0, so the icon always snaps back to
            // the last saved height.
            params.y = savedY;
            windowManager.updateViewLayout(touchView, params);
        }

        /**
         * If no language check matches, both icons keep whatever image they had.
         */
        public void updateIcon() {
            if (AppUtil.isSimple()) {
                normalIcon.setImageResource(R.mipmap.chat_float_default_icon_cn);
                cobrowIcon.setImageResource(R.mipmap.chat_float_default_icon_cn);
            } else if (AppUtil.isEnglish()) {
                normalIcon.setImageResource(R.mipmap.chat_float_default_icon_en);
                cobrowIcon.setImageResource(R.mipmap.chat_float_default_icon_en);
            } else if (AppUtil.isTraditional()) {
                normalIcon.setImageResource(R.mipmap.chat_float_default_icon_hk);
                cobrowIcon.setImageResource(R.mipmap.chat_float_default_icon_hk);
            }
        }

        public void setListener(FloatActionListener listener) {
            this.actionListener = listener;
        }
    }

    public interface FinishListener {
        public void onFinished();
    }

    public interface AlphaListener {
        public void onAlphaChanged(float alpha);
    }

    /**
     * Animates an int from start to end over 300ms and passes each value to the listener; a call
     * made while another move is running is dropped, not queued.
     */
    public void animateOffset(int start, int end, final OffsetListener listener) {

        if (!AppUtil.checkNull(moveAnimator)) {
            return;
        }
        // Created without a target object, so it only produces values and the listener applies
        // them.
        moveAnimator = ObjectAnimator.ofInt(start, end);

        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!AppUtil.checkNull(listener)) {
                    listener.onOffsetChanged((Integer) animation.getAnimatedValue());
                }
            }
        });

        // Clearing the field on cancel or end is what lets the next animateOffset call start.
        moveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                moveAnimator.removeAllUpdateListeners();
                moveAnimator.removeAllListeners();
                moveAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                moveAnimator.removeAllUpdateListeners();
                moveAnimator.removeAllListeners();
                moveAnimator = null;
            }
        });
        moveAnimator.setDuration(300);
        moveAnimator.start();
    }

    public interface OffsetListener {
        public void onOffsetChanged(int offset);
    }


    /**
     * Scales the view to 0.8, up to 1 and settles at 0.95 on both axes over 500ms, then calls the
     * listener; the view stays at 0.95 afterwards.
     */
    public void bounceView(View v, final FinishListener listener) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1f, 0.95f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, 1f, 0.95f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(500);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!AppUtil.checkNull(listener)) {
                    listener.onFinished();
                }
            }
        });

        animatorSet.start();
    }

    /**
     * Runs at most once at a time and not at all after a completed fade; animates alpha 1.0 to 0.3
     * over one second.
     */
    public void fadeOut(final AlphaListener listener) {
        if (!ConstConfig.isInit) {
            return;
        }
        if (fadeDone) {
            return;
        }
        if (!AppUtil.checkNull(fadeAnimator)) {
            return;
        }
        fadeAnimator = ObjectAnimator.ofFloat(1.0f, 0.3f);

        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Values are only applied while the mode is normal, so co-browsing or call layouts
                // are never dimmed even if the fade is running.
                if (!AppUtil.checkNull(listener) && displayMode == DISPLAY_MODE_NORMAL) {
                    listener.onAlphaChanged((Float) animation.getAnimatedValue());
                }
            }
        });

        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                fadeAnimator.removeAllUpdateListeners();
                fadeAnimator.removeAllListeners();
                fadeAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeAnimator.removeAllUpdateListeners();
                fadeAnimator.removeAllListeners();
                fadeAnimator = null;
                // Only a fade that reaches its end sets fadeDone; a cancelled fade leaves it false
                // so the next delay can start a new fade.
                fadeDone = true;
            }
        });
        fadeAnimator.setDuration(1000);
        fadeAnimator.start();
    }

    /**
     * The single pending fade timer; at most one exists because postDelayed cancels the previous
     * one first.
     */
    private ScheduledFuture<?> delayedTask;

    /**
     * Runs the task on the main thread 3 seconds later, because the task touches views; each call
     * replaces any pending task, so repeated refreshes or drags keep pushing the fade back.
     */
    public void postDelayed(final Runnable task) {
        if (!ConstConfig.isInit) {
            return;
        }
        if (fadeDone) {
            return;
        }
        if (!AppUtil.checkNull(delayedTask)) {
            delayedTask.cancel(true);
            delayedTask = null;
        }

        delayedTask = PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                PoolThreads.getMainExecutor().execute(task);
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Weak so the manager does not keep a finished Activity alive; every use has to handle get()
     * returning null.
     */
    private WeakReference<Activity> activityRef;

    private final FloatWindowView floatView;

    private final HintWindow hintView;

    private String activityName;

    public static int fadeOffset;

    public static int extraOffset;

    //弹窗的位置，记住的状态
    private static boolean wasAtTop;

    private WindowManager windowManager;

    private DisplayMetrics displayMetrics;

    /**
     * Minimum vertical travel in pixels for a touch to count as a drag when the finger lifts.
     */
    private int touchSlop;

    /**
     * Static, so the icon's height carries over between managers and Activities; it is written on
     * drag end and on hide.
     */
    public static int savedY;

    /**
     * Static and shared; once true, postDelayed and fadeOut do nothing and refresh sets the icon
     * to 0.3 directly.
     */
    public static boolean fadeDone;

    /**
     * Static and shared by all managers, so a mode set in one Activity is what the next Activity's
     * window shows; starts as normal.
     */
    public static int displayMode = 1;

    public static final int DISPLAY_MODE_NORMAL = 1; //图标模式

    public static final int DISPLAY_MODE_SYNERGY = 2; //协同模式

    public static final int DISPLAY_MODE_COBROWER = 3; //结对协同模式

    public static final int DISPLAY_MODE_CALL = 4; //视频通话模式

    public static final int DISPLAY_MODE_HINT = 5; //提示信息模式

    public String getActivityName() {
        return activityName;
    }

    public boolean isShowing() {
        return floatView.isShown();
    }

    /**
     * Captures everything that needs the Activity up front (FragmentManager, inflater, class name,
     * touch slop, window manager and screen metrics), then creates both inner windows without
     * adding them.
     */
    public FloatWindowManager2(Activity activity) {

        this.activityRef = new WeakReference<>(activity);
        this.fragmentManager = activity.getFragmentManager();
        this.inflater = LayoutInflater.from(activity);
        this.activityName = activity.getClass().getName();
        this.displayMetrics = new DisplayMetrics();
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Screen height from these metrics is used by createView for the default y position.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        floatView = new FloatWindowView();
        hintView = new HintWindow();
    }

    private ValueAnimator fadeAnimator;

    private ValueAnimator scaleAnimator;

    private ValueAnimator moveAnimator;

    private LayoutInflater inflater;

    private FragmentManager fragmentManager;

    /**
     * Cancels only while running; a finished animator is left as it is.
     */
    public void cancelScaleAnimation() {
        if (!AppUtil.checkNull(scaleAnimator)) {
            if (scaleAnimator.isRunning()) {
                scaleAnimator.cancel();
                scaleAnimator = null;
            }
        }
    }

    /**
     * Same running check as for the scale animator; the cancel listener set in fadeOut also clears
     * the field.
     */
    public void cancelFadeAnimation() {
        if (!AppUtil.checkNull(fadeAnimator)) {
            if (fadeAnimator.isRunning()) {
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
        }
    }

    public void cancelDelayedTask() {
        if (!AppUtil.checkNull(delayedTask)) {
            delayedTask.cancel(true);
            delayedTask = null;
        }
    }

    /**
     * Needs createFloatView first, since the listener is set on the touch view created there.
     */
    public void bindTouchListener() {

        floatView.setTouch(new View.OnTouchListener() {
            private float lastX, lastY;

            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // A new touch stops any pending or running fade so the icon stays at its current
                // alpha while being dragged.
                if (action == MotionEvent.ACTION_DOWN) {

                    cancelScaleAnimation();
                    cancelDelayedTask();
                    cancelFadeAnimation();
                    downY = lastY = event.getRawY();
                    downX = lastX = event.getRawX();
                }

                if (action == MotionEvent.ACTION_MOVE) {
                    float offsetY = event.getRawY() - lastY;
                    // Only y follows the finger; x stays pinned to the right edge. The hint window
                    // moves by the icon's actual (clamped) delta so it stays level with the icon.
                    int oldY = floatView.getParams().y;
                    floatView.moveBy((int) offsetY);
                    hintView.moveBy(floatView.getParams().y - oldY);
                    lastY = event.getRawY();
                }

                if (action == MotionEvent.ACTION_UP) {

                    int y = (int) event.getRawY();
                    // Only vertical travel counts; with downY 500 and an up event at 520 the
                    // distance is 20, which counts as a drag only if touchSlop is below 20.
                    double distance = Math.sqrt(Math.pow((Math.abs(y - downY)), 2));

                    // After a drag the new height is saved, a height of 0 is remembered as the
                    // top, and the fade timer restarts.
                    if (distance > touchSlop) {
                        savedY = floatView.getParams().y;
                        wasAtTop = savedY == 0;

                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fadeOut(new AlphaListener() {
                                    @Override
                                    public void onAlphaChanged(float alpha) {
                                        floatView.setAlpha(alpha);
                                    }
                                });
                            }
                        });
                        // A drag reports the gesture as consumed; a tap within the slop returns
                        // false so it is not treated as handled here.
                        return true;
                    } else {
                        return false;
                    }
                }

                return true;
            }
        });
    }

    public void createFloatView() {
        floatView.createView();
    }

    public void createHintView() {
        hintView.createView();
    }

    public void showHint() {
        hintView.show();
    }

    public void hideHint() {
        hintView.removeHint();
    }

    public void setVisibility(int v) {
        floatView.setVisibility(v);
    }

    public void setText(String title) {
        floatView.setText(title);
    }

    /**
     * "synergy" also marks sharing as running (status 1) and "call" switches to call mode; any
     * other name keeps the current mode, and in every case the window is redrawn and the hint
     * shown.
     */
    public void setModeFromName(String activityName) {
        if (AppUtil.isEqual("synergy", activityName)) {
            displayMode = DISPLAY_MODE_SYNERGY;
            VideoConfig.cobrower_status = 1;
        } else if (AppUtil.isEqual("call", activityName)) {
            displayMode = DISPLAY_MODE_CALL;
        }

        refresh();
        showHint();
    }

    public void setListener(FloatActionListener listener) {
        floatView.setListener(listener);
    }

    public void setListening(boolean enabled) {
        listeningEnabled = enabled;
    }

    /**
     * Unlike setModeFromName, this also updates the hint bubble and the icon alpha for the new
     * mode.
     */
    public void setMode(int mode) {
        floatView.setMode(mode);
        hintView.updateVisibility();
    }

    public void setPaused(boolean paused) {
        floatView.setPaused(paused);
    }

    public void hide() {
        floatView.hide();
    }

    public void setTimeText(String timeText) {
        floatView.setTimeText(timeText);
    }

    public void refresh() {
        floatView.refresh();
    }

    /**
     * 设置通信配对人信息
     */
    public void setPeerName(String peerName) {
        floatView.setPeerName(peerName);
    }

    public TextView getHintText() {
        return hintView.getText();
    }

    public interface FloatActionListener {
        public void onFloatClick();

        public void onFloatDismiss();
    }

    /**
     * Checks run in order and the first failing one wins: SDK init, the float setting, listening,
     * a live and not-finishing Activity, and then the Activity class name. Names in the two video
     * packages or containing LoadingActivity never show the window.
     */
    public boolean canShowFloat() {

        if (!ConstConfig.isInit) {
            return false;
        }
        if (!ChatUtil.isFloatWindowEnabled()) {
            return false;
        }

        if (!listeningEnabled) {
            return false;
        }

        if (AppUtil.checkNull(activityRef)) {
            return false;
        }

        if (AppUtil.checkNull(activityRef.get())) {
            return false;
        }

        if (activityRef.get().isFinishing()) {
            return false;
        }

        if (AppUtil.checkNull(activityName)) {
            return false;
        }

        if (activityName.contains("com.lc.webrtcsdk.video")) {
            return false;
        }

        if (activityName.contains("com.belnoro.sdk.video")) {
            return false;
        }

        if (activityName.contains("LoadingActivity")) {
            return false;
        }

        // Inside the chat UI activities the window appears only for synergy, co-browsing or call
        // mode; for example normal mode in such an Activity returns false.
        if (activityName.contains("com.belnoro.chat.ui.activity")) {
            if (FloatWindowManager2.displayMode == FloatWindowManager2.DISPLAY_MODE_SYNERGY) {
                return true;
            }
            if (FloatWindowManager2.displayMode == FloatWindowManager2.DISPLAY_MODE_COBROWER) {
                return true;
            }
            if (FloatWindowManager2.displayMode == FloatWindowManager2.DISPLAY_MODE_CALL) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Registers a listener on the Activity's content view that moves the icon when the visible
     * area shrinks or grows; the listener is never removed here and does nothing while listening
     * is off.
     */
    public void addKeyboardListener() {

        if (AppUtil.checkNull(activityRef.get())) {
            return;
        }

        //键盘监听器,每次变化需要更新位置
        final View content = activityRef.get().findViewById(android.R.id.content);

        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (!listeningEnabled) {
                            return;
                        }

                        Rect rect = new Rect();
                        content.getWindowVisibleDisplayFrame(rect);

                        int screenHeight = rect.bottom - rect.top;

                        // The keyboard counts as open when the visible frame is under 80% of the
                        // content height; with content 2000px and a visible frame of 1200px the
                        // ratio is 0.6, so it is open.
                        boolean show = (double) screenHeight
                                * 1.0d / (double) content.getHeight() < 0.8d;
                        // Status bar height, used as the extra margin subtracted when lifting the
                        // icon.
                        int otherBottomHeight = cn.dreamtobe.kpswitch.util.StatusBarHeightUtil.getStatusBarHeight(activityRef.get());

                        // The same params object the float view mutates, so params.y always reads
                        // the icon's current height during the animation.
                        final WindowManager.LayoutParams params = floatView.getParams();

                        if (show) {

                            // The window only moves when its bottom sits below the visible frame,
                            // and it is lifted so its bottom rests at the frame height minus the
                            // extra bottom height. When the keyboard closes, it always animates
                            // back to savedY.
                            int iconHeight = DisplayUtil.dp2px(App.getAppCtx(), 60);
                            // Example at density 3: icon height 180px, y 1400, visible height
                            // 1200; the bottom 1580 is past 1200, so with a 75px status bar the
                            // icon animates to 1200 - 75 - 180 = 945.
                            if (params.y + iconHeight > screenHeight) {
                                animateOffset(params.y, screenHeight - otherBottomHeight - iconHeight,
                                        new OffsetListener() {
                                            @Override
                                            public void onOffsetChanged(int offset) {
                                                // Converts the animated absolute height into the
                                                // delta moveBy expects; moveBy's clamping still
                                                // applies to each step.
                                                floatView.moveBy(offset - params.y);
                                            }
                                        });
                            }
                        } else {

                            // Runs on every layout pass without the keyboard; when y already
                            // equals savedY the animation just produces zero deltas.
                            animateOffset(params.y, savedY,
                                    new OffsetListener() {
                                        @Override
                                        public void onOffsetChanged(int offset) {
                                            floatView.moveBy(offset - params.y);
                                        }
                                    });
                        }
                    }
                });
    }


    /**
     * Lets callers reapply the language-specific icons, for example after the app language
     * changes.
     */
    public void updateIcon() {
        floatView.updateIcon();
    }
}
