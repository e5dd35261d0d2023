/*
 * Confirmation screen that shows a document's path in a formatted message. Confirm opens the
 * document through ChatDialogHelper and closes; cancel and skip only close.
 */
package com.belnoro.chat.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.belnoro.chat.R;
import com.belnoro.chat.ui.dialog.ChatDialogHelper;

public class PreviewOfficeActivity extends BaseDialogActivity {
    private String filePath;

    /**
     * No NEW_TASK flag is added, so the caller must be an Activity, as the signature requires.
     */
    public static void start(String path, Activity activity) {
        Intent intent = new Intent(activity, PreviewOfficeActivity.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }

    @Override
    protected void setupViews() {
        filePath = getIntent().getStringExtra("path");
        tipText.setText(String.format(getResources().getString(R.string.chat_office_preview_msg), filePath));
        titleText.setText(getResources().getString(R.string.chat_office_preview));
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onSkip() {
        finish();
    }

    @Override
    public void onConfirm() {
        // The document is opened before finish(), while this activity is still running.
        ChatDialogHelper.getInstance().openDocument(activity, filePath);
        finish();
    }
}
