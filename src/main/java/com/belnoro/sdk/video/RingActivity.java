/*
 * Incoming video-call screen that shows the calling agent and lets the user answer or reject. It
 * closes itself when the local broadcast "com.action.ring.stop" arrives. Answering needs storage,
 * microphone and camera permissions plus a network connection. When permissions are missing,
 * mAnswerRequested remembers the tap so onRequestPermissionsResult can resume the answer. Each
 * onResume asks again for missing permissions, except the resume that directly follows a
 * permission result, which mPermissionAnswered marks.
 */
package com.belnoro.sdk.video;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.R;
import com.belnoro.sdk.base.SdkBaseActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.ToastUtils;

public class RingActivity extends SdkBaseActivity {

    private TextView mMsgTv;
    private RingReceiver mReceiver;
    private boolean mAnswerRequested;
    private boolean mPermissionAnswered;

    private static final int REQUESTPERMISSION_CODE = 0x51;
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    }; //要申请的权限

    /**
     * Always adds FLAG_ACTIVITY_NEW_TASK so any context can launch it; returns false only when
     * AppUtil.checkNull rejects the context.
     */
    public static boolean startRingActivity(Context ctx) {
        if (AppUtil.checkNull(ctx)) {
            return false;
        }

        Intent intent = new Intent(ctx, RingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);

        return true;
    }

    public void answerCall(View v) {//接听
        if (!grantedAllPermission(permissions)) {
            mAnswerRequested = true;
            // The request uses grantsPermissions from SdkBaseActivity rather than the full array,
            // and the flag lets a full grant continue straight into answering.
            requestPermission(grantsPermissions.toArray(new String[grantsPermissions.size()]), REQUESTPERMISSION_CODE);
        } else {
            if (NetWorkUtils.checkNetworkConnect(mActivity)) {
                // The screen finishes only after the video start is handed to GlobalManager;
                // without a network it stays open and shows a toast.
                GlobalManager.getInstance().startVideo(mActivity, "video");
                finish();
            } else {
                ToastUtils.getInsctance().show(this, getString(R.string.chat_current_network_unavaiable));
            }
        }
    }

    public void rejectCall(View v) {//拒绝
        if (NetWorkUtils.checkNetworkConnect(mActivity)) {
            // Rejecting also needs a network, because refuseVideo goes through GlobalManager;
            // isSendVideoStart is set to true before closing.
            GlobalManager.getInstance().refuseVideo();
            ChatConstant.isSendVideoStart = true;
            finish();
        } else {
            ToastUtils.getInsctance().show(App.getAppCtx(), getString(R.string.chat_current_network_unavaiable));
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.sdk_activity_ring);

        mReceiver = new RingReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.action.ring.stop");
        // Registered on the application context's LocalBroadcastManager, and onDestroy unregisters
        // from the same instance, so the receiver lives exactly as long as this activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);

        mMsgTv = findViewById(R.id.sdk_message_tv);
        // The agent id loses its "boc_" prefix before display; for example "boc_1024" shows as
        // "1024".
        mMsgTv.setText("坐席 " + ChatConstant.AGENT_ID.replace("boc_", "") + " 向您发起\n视频通话");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
    }

    class RingReceiver extends BroadcastReceiver {
        String action = "com.action.ring.stop";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this action, so any delivered broadcast closes the ringing
            // screen.
            if (intent.getAction().equals(action)) {
                finish();
            }
        }

    }

    /**
     * Back is swallowed so the call can only end through answer, reject or the stop broadcast.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onNavigationBarClick(View view) {

    }

    @Override
    public void setNavigationBarLogo(Toolbar toolbar) {
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Marks the result so that the next onResume skips its own permission request.
        mPermissionAnswered = true;
        // When the request came from answering and every permission is granted, the answer
        // continues with its network check.
        boolean answer = mAnswerRequested;
        mAnswerRequested = false;
        // Checks the permissions array passed into this callback, which shadows the field. The
        // answer flag is cleared first, so one grant resumes at most one answer.
        if (answer && grantedAllPermission(permissions)) {
            answerCall(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume that follows a permission answer asks nothing, so a permanent denial does
        // not bring the request straight back.
        if (mPermissionAnswered) {
            mPermissionAnswered = false;
            return;
        }

        // The list is emptied before the check so the request carries only the permissions from
        // this pass.
        grantsPermissions.clear();
        if (!grantedAllPermission(permissions)) {
            requestPermission(grantsPermissions.toArray(new String[grantsPermissions.size()]), REQUESTPERMISSION_CODE);
        }

    }
}
