/*
 * Builds Glide requests for chat images, from either an in-memory bitmap or a URL or path. Both
 * kinds get the same placeholder, no crossfade and the same error drawable, and the caller still
 * picks the target.
 */
package com.belnoro.chat.util;

import android.graphics.Bitmap;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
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
    public static RequestBuilder<Drawable> loadBitmap(RequestManager requestManager, Bitmap bitmap) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bitmap is re-encoded as PNG bytes, so Glide loads it like any other byte source; PNG
        // is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);


        RequestBuilder<Drawable> builder = requestManager.load(output.toByteArray());
        builder = builder.placeholder(R.drawable.chat_image_placeholder).dontAnimate();
        builder = builder.error(R.drawable.chat_pv_click_error_selector);

        return builder;
    }


    /**
     * 创建一个图片地址的图片加载请求
     *
     * @param url 图片地址
     * @return 请求
     */
    public static RequestBuilder<Drawable> loadImage(RequestManager requestManager, String url) {
        RequestBuilder<Drawable> builder = requestManager.load(url);

        builder = builder.placeholder(R.drawable.chat_image_placeholder).dontAnimate();
        //gif需特殊处理
        if (!AppUtil.checkNull(url) && !AppUtil.isEmpty(url)) {
            // The match is case-sensitive, so a URL ending in ".GIF" keeps the default
            // transformations.
            if (url.endsWith(".gif")) {
                // Glide 4 decodes a .gif as an animated GifDrawable by itself
                builder = builder.dontTransform();
            }
        }

        builder = builder.error(R.drawable.chat_pv_click_error_selector);
        return builder;
    }
}
