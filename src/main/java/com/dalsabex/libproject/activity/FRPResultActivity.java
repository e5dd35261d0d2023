/*
 * Shows the result of the local face check. The result type from the intent picks the icon, button
 * labels, tip text, sound and a log message, and every listed failure type also broadcasts an
 * error through LocalBroadcastManager. Types 5 and 618 count as passed, and a missing extra
 * defaults to 618, so it counts as passed too. The error that reportError stores is later given to
 * the exit dialog from the exit button and the back key, while the restart button reports a
 * success or a PJ008 retry event and finishes.
 */
package com.dalsabex.libproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsabex.libproject.R;
import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.livelib.util.EventReporter;
import com.dalsabex.libproject.livelib.util.JsonUtil;
import com.dalsabex.libproject.livelib.util.SoundPlayer;
import com.dalsabex.libproject.model.FrpApiModel;
import com.dalsabex.libproject.model.basebean.ApiBuilder;

import java.util.HashMap;
import java.util.Map;

public class FRPResultActivity extends BaseActivity {

    /**
     * 结果类型
     */
    public final static String RESULT_TYPE_EXTRA = "facedect_result_type";
    /**
     * 结果信息
     */
    public final static String RESULT_MSG_EXTRA = "facedect_result_msg";
    private TextView restartView;
    private TextView exitView;
    private TextView tipView;
    private ImageView resultImage;
    private FRPRequestData requestData;
    /**
     * Read from RESULT_TYPE_EXTRA; it sets the pass flag and selects the showResult case.
     */
    int resultType;
    /**
     * True only for types 5 and 618. It hides the restart button and makes the back key do
     * nothing.
     */
    private boolean passed;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by reportError, so they stay null for passing or unlisted types when handed to
     * showExitDialog.
     */
    private String errorCode, errorMsg;

    /**
     * Needs bindViews and readIntentData first, since it writes tipView and resultImage and may
     * broadcast. Cases ending in break fall through to the shared PJ024 report after the switch.
     * Cases 703 (PJ023) and 11 (PJ024) report and return themselves, while 5, 618 and unlisted
     * types return with no report. For example, 701 sets the failure text, plays "failed", logs,
     * then reports PJ024.
     */
    private void showResult(int resultType) {
        switch (resultType) {
            case 700:
                tipView.setText(R.string.cloudwalk_tip_no_face);
                SoundPlayer.getInstance().play("no_face");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：没有人脸");
                break;
            case 701:
                tipView.setText(R.string.facedect_fail_result);
                SoundPlayer.getInstance().play("failed");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：多张人脸");
                break;
            case 702:
                tipView.setText(R.string.facedect_fail_result);
                SoundPlayer.getInstance().play("failed");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：换人攻击");
                break;
            case 703:
                tipView.setText(R.string.facedectfail_time_out);
                SoundPlayer.getInstance().play("timeout");
                // Runs after onCreate set the generic error icon, so this icon replaces it; case
                // 11 does the same.
                resultImage.setImageResource(R.drawable.cloudwalk_fail);
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：活体超时");
                reportError("PJ023", "SDK：Faceliveness Action Timeout");
                return;
            case 704:
                tipView.setText(R.string.facedect_fail_result);
                SoundPlayer.getInstance().play("failed");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：黑白图片攻击");
                break;
            case 5:
                tipView.setText(R.string.facedect_ok_result);
                SoundPlayer.getInstance().play("success");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：人脸比对通过");
                return;
            case 618:
                tipView.setText(R.string.facedect_ok_result);
                SoundPlayer.getInstance().play("success");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：人脸比对通过");
                return;
            case 6:
                tipView.setText(R.string.facedect_fail_result);
                SoundPlayer.getInstance().play("failed");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：人脸比对不通过");
                break;
            case 8:
                tipView.setText(R.string.facedect_fail_result);
                SoundPlayer.getInstance().play("failed");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：最佳人脸获取失败");
                break;
            case 720:
                tipView.setText(R.string.facedect_fail_result);
                SoundPlayer.getInstance().play("failed");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：授权失败");
                break;
            case 7:
                tipView.setText(R.string.facedect_fail_result);
                SoundPlayer.getInstance().play("failed");
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：网络异常");
                break;
            case 11:
                tipView.setText(R.string.facedect_fail_broken);
                SoundPlayer.getInstance().play("failed");
                resultImage.setImageResource(R.drawable.cloudwalk_fail);
                FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData).context(this), "前端检测：检测中断");
                reportError("PJ024", "SDK：Faceliveness Action Fail");
                return;
            // An unlisted type changes no text, plays no sound, logs nothing and sends no
            // broadcast.
            default:
                return;
        }
        reportError("PJ024", "SDK：Faceliveness Action Fail");
    }

    /**
     * Keeps the code and message for the exit dialog, then broadcasts them with the transaction ID
     * and type as one JSON string under frpError. Uses requestData and localBroadcastManager, so
     * both must already be set.
     */
    private void reportError(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("frpErrorCode", errorCode);
        resultMap.put("frpErrorMsg", errorMsg);
        resultMap.put("transactionUniqueID", requestData.getTransactionUniqueID());
        resultMap.put("transactionType", requestData.getTransactionType());
        Intent intent = new Intent("com.brilalix.FRPErrorNotification");
        intent.putExtra("frpError", JsonUtil.toJson(resultMap));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void bindViews() {
        restartView = findViewById(R.id.tvRestart);
        exitView = findViewById(R.id.tvExit);
        tipView = findViewById(R.id.tvTip);
        resultImage = findViewById(R.id.ivResult);
    }

    private void readIntentData() {
        Intent intent = getIntent();
        // Falls back to 618, a passing type, when the extra is absent.
        resultType = intent.getIntExtra(RESULT_TYPE_EXTRA, 618);
        // Must be set here, before showResult, whose reports use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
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
        setContentView(R.layout.cloudwalk_activity_facedect_result);
        setTitle(R.string.cloudwalk_live_title);
        hideCloseButton();
        readIntentData();
        bindViews();

        if (resultType == 5 || resultType == 618) {
            passed = true;
        }

        // Sets the default success or error icon before showResult, which replaces it for 703 and
        // 11.
        if (passed) {
            restartView.setVisibility(View.GONE);
            resultImage.setImageResource(R.drawable.frp_success);
            exitView.setText(R.string.facedect_continue);
        } else {
            resultImage.setImageResource(R.drawable.frp_error);
            exitView.setText(R.string.recheck_back);
        }

        showResult(resultType);

        restartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals shadow the stored error fields, so a failed retry reports PJ008
                // whatever code reportError stored.
                String errorCode = "", errorMsg = "";
                boolean success = false;
                if (passed) {
                    success = true;
                } else {
                    errorCode = "PJ008";
                    errorMsg = "SDK:RETRY";
                }

                EventReporter.reportEvent(success, success, errorCode, errorMsg);
                finish();
            }
        });

        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the stored error, which is null when passed or when the type was
                // unlisted.
                showExitDialog(errorCode, errorMsg);
            }
        });
    }
}
