/*
 * Shows the result of the server check. onCreate binds the views and click listeners first, then
 * readIntentData reads the code, message, request data and a boolean pass flag from the intent. A
 * pass shows the success layout and button and plays the success sound. A failure plays the
 * failure sound and broadcasts the error with the transaction ID and type as JSON, the same
 * payload FRPResultActivity sends. Retry and success each report an event and finish, while exit
 * and, on failure, the back key open the exit dialog.
 */
package com.dalsabex.libproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsabex.libproject.R;
import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.livelib.util.EventReporter;
import com.dalsabex.libproject.livelib.util.JsonUtil;
import com.dalsabex.libproject.livelib.util.SoundPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器校验结果界面
 */
public class FRPServerActivity extends BaseActivity {
    /**
     * Same key string as in FRPResultActivity, but read here as a boolean pass flag.
     */
    public final static String RESULT_TYPE_EXTRA = "facedect_result_type";
    public final static String LIVE_SERVER_TAG = "LiveServer";
    private TextView retryView;
    private TextView exitView;
    private TextView successView;
    private LinearLayout successLayout, failedLayout;
    private FRPRequestData requestData;
    /**
     * Read from the code and msg extras and passed unchanged to the exit dialog.
     */
    private String errorCode, errorMsg;
    private boolean passed;
    private LocalBroadcastManager broadcastManager;

    private void readIntentData() {
        errorCode = getIntent().getStringExtra("code");
        errorMsg = getIntent().getStringExtra("msg");
        requestData = (FRPRequestData) getIntent().getSerializableExtra("FRPRequestData");
        // Falls back to the field's current value, false on a new instance, when the extra is
        // absent.
        passed = getIntent().getBooleanExtra(RESULT_TYPE_EXTRA, passed);
        if (passed) {
            successLayout.setVisibility(View.VISIBLE);
            failedLayout.setVisibility(View.GONE);
            // On a pass, retry and exit are hidden, so only the success button remains.
            retryView.setVisibility(View.GONE);
            successView.setVisibility(View.VISIBLE);
            exitView.setVisibility(View.GONE);
            SoundPlayer.getInstance().play("success");
        } else {
            SoundPlayer.getInstance().play("failed");
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("frpErrorCode", errorCode);
            resultMap.put("frpErrorMsg", errorMsg);
            resultMap.put("transactionUniqueID", requestData.getTransactionUniqueID());
            resultMap.put("transactionType", requestData.getTransactionType());
            // Obtained only on this failure path, the only place it is used.
            broadcastManager = LocalBroadcastManager.getInstance(this);
            Intent intent = new Intent("com.brilalix.FRPErrorNotification");
            intent.putExtra("frpError", JsonUtil.toJson(resultMap));
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Must run before readIntentData, which changes the visibility of the views found here.
     */
    private void bindViews() {
        retryView = findViewById(R.id.tvRestart);
        exitView = findViewById(R.id.tvExit);
        successLayout = findViewById(R.id.lltSuccess);
        failedLayout = findViewById(R.id.lltFailed);
        successView = findViewById(R.id.tvSuccess);
        hideCloseButton();
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog(errorCode, errorMsg);
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry always reports failure with PJ008, whatever the server error was.
                EventReporter.reportEvent(false, false, "PJ008", "SDK:RETRY");
                finish();
            }
        });
        successView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(true, true, "", "");
                finish();
            }
        });
    }

    @Override
    protected FRPRequestData loadRequestData() {
        requestData = (FRPRequestData) getIntent().getSerializableExtra("FRPRequestData");
        return requestData;
    }

    @Override
    public void onBackPressed() {
        // When passed, super is not called, so the back key does nothing.
        if (!passed) {
            showExitDialog(errorCode, errorMsg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloudwalk_activity_live_server);
        bindViews();
        readIntentData();
    }
}
