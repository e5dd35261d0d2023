package com.belnoro.chat.util;

import android.graphics.Bitmap;

import com.bumptech.glide.g_2;
import com.bumptech.glide.o;
import com.belnoro.chat.R;
import com.lc.commonlib.AppUtil;

import java.io.ByteArrayOutputStream;

/***
 * 图片加载策略
 *
 */
public class ChatImageLoader {

    /**
     * 创建一个Bitmap的图片加载请求
     *
     * @param bitmap 图片
     * @return 请求
     */
    public static g_2 loadBitmap(o requestManager, Bitmap bitmap) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; the whole bitmap is encoded in
        // memory on the calling thread.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);


        g_2 builder = requestManager.a(output.toByteArray());
        builder.c(R.drawable.chat_image_placeholder);
        builder.f();
        builder.g();
        builder.i();
        builder.d();
        builder.e(R.drawable.chat_pv_click_error_selector);

        return builder;
    }


    /**
     * 创建一个图片地址的图片加载请求
     *
     * @param url 图片地址
     * @return 请求
     */
    public static g_2 loadImage(o requestManager, String url) {
        g_2<String> builder = requestManager.a(url);

        builder.c(R.drawable.chat_image_placeholder);
        builder.f();
        builder.g();
        builder.i();
        //gif需特殊处理
        if (!AppUtil.checkNull(url) && !AppUtil.isEmpty(url)) {
            if (url.endsWith(".gif")) {
                builder.j();
            }
        }

        builder.d();
        builder.e(R.drawable.chat_pv_click_error_selector);
        return builder;
    }
}
