/*
 * Turns an intro-page HTTP response into an IntroPageBean: parseNetworkResponse delegates to
 * parseIntroPage, which maps the body text with fastjson.
 */
package com.brilalix.com.network.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.IntroPageBean;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;

import okhttp3.Response;

/**
 * @ClassName IntroPageCallback
 * @Package com.brilalix.com.network.callback
 */
public class IntroPageCallback extends BOCExternalCallback {

    public IntroPageCallback(Context context) {
        super(context);
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parseIntroPage(response);
    }

    public IntroPageBean parseIntroPage(Response response) throws IOException {
        // string() consumes the body, which can be read only once; a body that is not valid JSON
        // makes fastjson throw.
        return JSON.parseObject(response.body().string(), IntroPageBean.class);
    }
}
