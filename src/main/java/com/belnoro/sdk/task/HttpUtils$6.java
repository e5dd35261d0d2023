package com.belnoro.sdk.task;

import okhttp3.Call;
import com.belnoro.sdk.net.okhttp.connect.Callback;
import okhttp3.Response;
import com.lc.commonlib.App;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.PoolThreads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Saves a response body to a file under the app's "egoo/pic/" directory and reports the file's
 * absolute path through the main executor. Failures are reported directly on the response thread.
 */
final class HttpUtils$6 implements Callback {
    final HttpUtils.StringCallBack callBack;
    final String url;

    HttpUtils$6(HttpUtils.StringCallBack callBack, String url) {
        this.callBack = callBack;
        this.url = url;
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        if (callBack != null) {
            callBack.onFailure(call, e);
        }
    }

    @Override
    public void onResponse(final Call call, Response response) {
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            if (callBack != null) {
                callBack.onFailure(call, new IOException("Unexpected HTTP status " + code));
            }
            return;
        }
        InputStream inputStream = response.body().byteStream();

        File dir = FileUtils.createSDDir(App.getAppCtx(), "egoo/pic/");
        String uuid = String.valueOf(UUID.randomUUID());
        // The name is a random UUID plus everything from the url's last '.'. Example: a url ending
        // in "a.png" gives "<uuid>.png". A url with no '.' makes substring(-1) throw.
        final File file = new File(dir, uuid + url.substring(url.lastIndexOf(".")));

        FileUtils.writeFile(file.getAbsolutePath(), inputStream);
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess(call, file.getAbsolutePath());
                }
            }
        });
    }
}
