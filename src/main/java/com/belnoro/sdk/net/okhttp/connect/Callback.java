package com.belnoro.sdk.net.okhttp.connect;

import java.io.IOException;
import okhttp3.Call;
import okhttp3.Response;
import java.io.UnsupportedEncodingException;

/**
 * 一个请求的回调接口
 *
 */
public interface Callback extends okhttp3.Callback {
    /**当网络请求失败
     */
    void onFailure(Call call, IOException e);

    /**当请求成功，获取到服务器返回的Response对象
     */
    void onResponse(Call call, Response response) throws IOException;
}
