/*
 * Shows a blocking message when the chat session ends or moves elsewhere (another account, another
 * device, or no service) and, on confirm, resets the shared user and chat state.
 * startDialogActivity uses the static isStarted flag so only one copy opens at a time: onCreate
 * sets it and onDestroy clears it. The "type" extra picks the message and the confirm behaviour.
 * The "where" extra records whether the caller was an Application context or an activity. The chat
 * lists in ChatConstant are cleared only in the second case.
 */
package com.belnoro.sdk.video;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.R;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;

public class ChangeUserDialogActivity extends CommonBaseActivity {

    private TextView mMsgTv;
    private String mType;
    private String mWhere;
    private PackageManager mPm;
    private static boolean isStarted = false;

    /**
     * Overwrites the shared App.mUser with the given values, then marks it logged out and gives it
     * the fixed anonymous display name; confirm passes empty strings for all five fields.
     */
    private void conigUserInfo(String real_username, String its, String segment, String language, String cinNumber) {
        App.mUser.segment = segment;
        App.mUser.its = its;
        App.mUser.real_username = real_username;
        App.mUser.language = language;
        App.mUser.cinNumber = cinNumber;
        App.mUser.loginStatus = "logout";
        App.mUser.userName = "匿名用户";
    }

    public static void startDialogActivity(Context ctx, String type) {
        if (AppUtil.checkNull(ctx)) {
            return;
        }
        // The flag stays true from this point until onDestroy, so any further call before the
        // dialog is destroyed is ignored.
        if (isStarted) return;//避免多个开启该activity

        isStarted = true;
        Intent intent = new Intent(ctx, ChangeUserDialogActivity.class);
        intent.putExtra("type", type);
        String where="activity";
        // An Application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK; activity callers keep their own task.
        if(ctx instanceof Application){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            where="application";
        }
        intent.putExtra("where", where);
        ctx.startActivity(intent);
    }

    public void confirm(View v) {
        if (AppUtil.isEqual(mType, "login_other_equipment")) {
            conigUserInfo("", "", "", "", "");
            // Chat data is cleared only for dialogs opened from an activity context; the user
            // fields above are reset whichever context opened it.
            if (AppUtil.isEqual(mWhere, "activity")) {
                ChatConstant.isFirstInChat = true;//顶号，因此一切控制变量都要重置及后续需要注意的点
                ChatConstant.Datas.clear();
                ChatConstant.UnReadDatas.clear();
                ChatConstant.IDs_Positions.clear();
            }
        }

        // Runs for every type, including "login_other_account" and "not_in_services", which do
        // nothing else before closing.
        ChatConstant.HAD_SESSION_PREVIOUS = false;
        finish();
    }


    @Override
    public int getLayout() {
        return R.layout.change_user_dialog_activity_layout;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set again here because a recreated instance (for example after a configuration change)
        // runs onDestroy and then onCreate, and the guard must come back up.
        isStarted = true;

        mPm = getPackageManager();
        mMsgTv = findViewById(R.id.chat_change_user_dialog_tv);

        Intent intent = getIntent();
        mType = intent.getStringExtra("type");
        mWhere = intent.getStringExtra("where");

        // Each known type maps to one hint string; for example "login_other_equipment" selects
        // chat_login_other_equipment_hint.
        int resId = -1;
        if (AppUtil.isEqual(mType, "login_other_account")) {
            resId = R.string.chat_change_user_hint;
        } else if (AppUtil.isEqual(mType, "login_other_equipment")) {
            resId = R.string.chat_login_other_equipment_hint;
        } else if (AppUtil.isEqual(mType, "not_in_services")) {
            resId = R.string.chat_not_in_service;
        }
        mMsgTv.setText(resId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStarted = false;
    }
}
