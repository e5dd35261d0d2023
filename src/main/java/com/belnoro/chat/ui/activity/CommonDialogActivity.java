package com.belnoro.chat.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.R;

/**
 * A notice the chat cannot act on: type 1, a video this device cannot play (with its "path");
 * type 2, a file no installed app can open. Any button closes it.
 */
public class CommonDialogActivity extends BaseDialogActivity {

    public static void start(String json, Activity activity) {
        Intent intent = new Intent(activity, CommonDialogActivity.class);
        intent.putExtra("json", json);
        activity.startActivity(intent);
    }

    @Override
    protected void setupViews() {
        JSONObject json = JSONObject.parseObject(getIntent().getStringExtra("json"));
        int type = json == null ? 0 : json.getIntValue("type");
        titleText.setText(getString(R.string.chat_play_dialog_hit));
        if (type == 1) {
            tipText.setText(String.format(getString(R.string.chat_play_dialog_not_suport_hint), json.getString("path")));
        } else {
            tipText.setText(getString(R.string.chat_common_dialog_no_app_hint));
        }
        findViewById(R.id.chat_dialog_cancel_btn).setVisibility(android.view.View.GONE);
        findViewById(R.id.chat_dialog_skip_btn).setVisibility(android.view.View.GONE);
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
        finish();
    }
}
