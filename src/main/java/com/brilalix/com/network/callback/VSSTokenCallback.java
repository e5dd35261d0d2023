/*
 * Parses a VSS token response into a list of UpLoadImgFid entries and logs the result.
 * parseNetworkResponse returns the result list of a VSSTokenBean, or null. onResponse casts that
 * object back to a list and passes it to handleTokenList, which only logs. onError logs the full
 * stack trace.
 */
package com.brilalix.com.network.callback;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.upload.UpLoadImgFid;
import com.brilalix.com.bean.upload.VSSTokenBean;
import com.brilalix.com.utils.Logger;
import com.nortato.okhttp.callback.Callback;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * @ClassName VSSTokenCallback
 */
public class VSSTokenCallback extends Callback {

    private static final String TAG = "h";

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parseVSSToken(response);
    }

    public List<UpLoadImgFid> parseVSSToken(Response response) throws IOException {
        VSSTokenBean vSSTokenBean;
        // Parsing happens only for a successful HTTP status; otherwise the method returns null
        // without reading the body.
        if(response.isSuccessful() && !TextUtils.isEmpty(response.body().toString())){
            vSSTokenBean = JSON.parseObject(response.body().string(), VSSTokenBean.class);
        }else {
            vSSTokenBean = null;
        }

        if (vSSTokenBean != null){
            return vSSTokenBean.getResult();
        }else{
            return null;
        }
    }

    public void handleTokenList(List<UpLoadImgFid> tokenList){
        Logger.error(TAG, "VSSTokenCallback.onResponse");
    }

    @Override
    public void onError(Request request, Exception e) {
        Logger.error(TAG, "VSSTokenCallback.onError-----" + Log.getStackTraceString(e));
    }

    @Override
    public void onResponse(Object response) {
        // This unchecked cast relies on parseNetworkResponse having produced either the list or
        // null.
        handleTokenList((List<UpLoadImgFid>) response);
    }
}
