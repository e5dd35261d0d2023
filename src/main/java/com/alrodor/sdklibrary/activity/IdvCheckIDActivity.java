/*
 * Sends a checkID log, then has IdvVerifyPresenter run its skipVerification path and turns the
 * callback into this activity's result without showing any layout. Success logs again and finishes
 * with result code 535, carrying the sound setting as voiceEnable. Failure logs the code and
 * finishes with 536, carrying the transaction ID, the error code and the message. The request
 * parameters come from the PARAMS extra and are used for the logs and the failure result.
 */
package com.alrodor.sdklibrary.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.listener.ResultCallback;
import com.alrodor.sdklibrary.model.IdvApiModel;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;
import com.alrodor.sdklibrary.presenter.IdvVerifyPresenter;
import com.alrodor.sdklibrary.util.GlobalConfig;

public class IdvCheckIDActivity extends IdvBaseActivity {
    private IdvRequestData requestData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestData = (IdvRequestData) getIntent().getSerializableExtra("PARAMS");
        IdvApiModel.getInstance().sendLog(ApiBuilder.build()
                .param(requestData)
                .context(this)
                .command(100),"checkID");
        IdvVerifyPresenter presenter = new IdvVerifyPresenter(this, requestData, new ResultCallback() {
            @Override
            public void onSuccess(String transactionID, String uuid) {
                IdvApiModel.getInstance().sendSimpleLog(ApiBuilder.build()
                        .param(requestData)
                        .context(IdvCheckIDActivity.this)
                        .command(100),"checkID success");
                Intent intent = new Intent();
                intent.putExtra("voiceEnable",GlobalConfig.soundEnabled);
                setResult(535, intent);
                finish();
            }

            @Override
            public void onFailure(String code, String msg) {
                IdvApiModel.getInstance().sendSimpleLog(ApiBuilder.build()
                        .param(requestData)
                        .context(IdvCheckIDActivity.this)
                        .command(100),"checkID error, pass error = "+code);
                Intent intent = new Intent();
                // The transaction ID here comes from the incoming request, not from the presenter.
                intent.putExtra("transactionUniqueID",requestData.getTransactionUniqueID());
                intent.putExtra("idvErrorCode",code);
                intent.putExtra("idvErrorMsg",msg);
                setResult(536, intent);
                finish();
            }
        });
        presenter.skipVerification();
    }

    @Override
    public void bindViews() {

    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void initData() {

    }


}
