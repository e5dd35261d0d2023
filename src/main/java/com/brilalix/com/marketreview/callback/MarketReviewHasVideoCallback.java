/*
 * Reads a response body as text and maps it to a MarketReviewHasVideoBean with fastjson. It parses
 * the same way as MarketReviewHasVideoBeanCallback, and parseNetworkResponse returns the typed
 * bean to BOCExternalCallback.
 */
package com.brilalix.com.marketreview.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoBean;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;

import okhttp3.Response;

public class MarketReviewHasVideoCallback extends BOCExternalCallback {

    public MarketReviewHasVideoCallback(Context context) {
        super(context);
    }

    /**
     * The body string is consumed here, so later reads of this response get nothing.
     */
    public MarketReviewHasVideoBean parseBody(Response response) throws IOException {
        return JSON.parseObject(response.body().string(), MarketReviewHasVideoBean.class);
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parseBody(response);
    }
}
