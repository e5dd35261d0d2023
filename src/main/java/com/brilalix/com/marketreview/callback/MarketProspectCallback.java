/*
 * Turns an HTTP response into a MarketProspectBean by reading the body as a string and mapping it
 * with fastjson. parseNetworkResponse hands that bean to BOCExternalCallback as a plain Object.
 */
package com.brilalix.com.marketreview.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.marketreview.bean.MarketProspectBean;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;

import okhttp3.Response;

public class MarketProspectCallback extends BOCExternalCallback {
    public MarketProspectCallback(Context context) {
        super(context);
    }

    /**
     * OkHttp bodies can be read only once, so this consumes the response.
     */
    public MarketProspectBean parseBody(Response response) throws IOException {
        return JSON.parseObject(response.body().string(), MarketProspectBean.class);
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parseBody(response);
    }
}
