/*
 * Turns a branch-ticket HTTP response into a BranchTicketInfoBean: parseNetworkResponse delegates
 * to parseBranchTicket, which reads the whole body and maps it with fastjson.
 */
package com.brilalix.com.network.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.BranchTicketInfoBean;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;

import okhttp3.Response;

/**
 * @ClassName BranchTicketCallback
 * @Package com.brilalix.com.network.callback
 */
public class BranchTicketCallback extends BOCExternalCallback {

    public BranchTicketCallback(Context context) {
        super(context);
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parseBranchTicket(response);
    }

    public BranchTicketInfoBean parseBranchTicket(Response response) throws IOException {
        // string() consumes the body, which OkHttp lets be read only once; a body that is not
        // valid JSON makes fastjson throw.
        return JSON.parseObject(response.body().string(),BranchTicketInfoBean.class);
    }


}
