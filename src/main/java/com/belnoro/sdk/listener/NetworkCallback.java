/*
 * No-op base implementations of the HttpUtils string and stream callbacks, plus a message-list
 * callback, so that callers can subclass them and override only what they need.
 */
package com.belnoro.sdk.listener;

import com.belnoro.sdk.entiy.ChatMessage;
import okhttp3.Call;
import com.belnoro.sdk.task.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class NetworkCallback {
    /** String回调 */
    public static class StringRespBack implements HttpUtils.StringCallBack {
        @Override
        public void onFailure(Call call, IOException e) {

        }

        @Override
        public void onSuccess(Call call, String res) {

        }
    }

    /** body回调 */
    public static class StreamRespBack implements HttpUtils.StreamCallBack {
        @Override
        public void onFailure(Call call, IOException e) {

        }

        @Override
        public void onSuccess(Call call, InputStream inputStream) {

        }
    }

    /**
     * A plain class, not an interface; its two empty methods are meant to be overridden.
     */
    public static class MessageCallback {
        public void onSuccess(List<ChatMessage> chatMessages){

        }

        public void onFailure(){

        }
    }
}
