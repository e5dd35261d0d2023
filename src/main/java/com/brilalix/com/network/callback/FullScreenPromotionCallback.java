/*
 * Turns a full-screen promotion HTTP response into a FullScreenPromotion object:
 * parseNetworkResponse delegates to parseFullScreenPromotion, which maps the body with fastjson.
 */
package com.brilalix.com.network.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.FullScreenPromotion;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;

import okhttp3.Response;

/**
 * @ClassName FullScreenPromotionCallback
 */
public class FullScreenPromotionCallback extends BOCExternalCallback {

    public FullScreenPromotionCallback(Context context) {
        super(context);
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parseFullScreenPromotion(response);
    }

    public FullScreenPromotion parseFullScreenPromotion(Response response) throws IOException {
        // string() reads and consumes the whole body, which can be read only once; invalid JSON
        // makes fastjson throw.
        return JSON.parseObject(response.body().string(), FullScreenPromotion.class);
    }

}
