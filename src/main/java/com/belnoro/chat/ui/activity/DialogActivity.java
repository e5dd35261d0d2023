/*
 * Shows the screen-sharing notices on the shared dialog layout and calls VideoManager only in
 * "timer" mode: confirm calls resetDesktopTimer and cancel calls shareScreen(false). Any other
 * type shows the end notice with only the confirm button, which just closes the screen.
 */
package com.belnoro.chat.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.belnoro.chat.R;
import com.lc.webrtcsdk.VideoManager;

/**
 * Screen-share notices raised from the float window: "timer" asks whether to keep sharing the
 * screen (confirm keeps it, cancel stops it); "end" tells that sharing has ended.
 */
public class DialogActivity extends BaseDialogActivity {

    public static void start(Context context, String type) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("type", type);
        // NEW_TASK lets callers start it from a context that is not an activity, which
        // startActivity otherwise rejects.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean isTimer() {
        return "timer".equals(getIntent().getStringExtra("type"));
    }

    @Override
    protected void setupViews() {
        titleText.setText(getString(R.string.chat_cobrowse_title));
        if (isTimer()) {
            tipText.setText(getString(R.string.chat_cobrowse_timer_hint));
        } else {
            tipText.setText(getString(R.string.chat_cobrowse_end_hint));
            findViewById(R.id.chat_dialog_cancel_btn).setVisibility(android.view.View.GONE);
        }
        // The skip button is hidden in both modes, so no button reaches onSkip.
        findViewById(R.id.chat_dialog_skip_btn).setVisibility(android.view.View.GONE);
    }

    @Override
    public void onCancel() {
        if (isTimer()) {
            VideoManager.getInstance().shareScreen(false);
        }
        finish();
    }

    @Override
    public void onSkip() {
        finish();
    }

    @Override
    public void onConfirm() {
        if (isTimer()) {
            VideoManager.getInstance().resetDesktopTimer();
        }
        finish();
    }
}
