/*
 * Fills one chat row from a message; clicks go to the listener, and images load through Glide's
 * RequestManager.
 */
package com.belnoro.chat.listener;

import android.content.Context;

import com.belnoro.sdk.entiy.ChatMessage;
import com.bumptech.glide.RequestManager;

/** One row of the chat list. */
public interface IViewHolder {
    void setData(Context context, ChatMessage message, int position, OnItemClickListener listener, RequestManager requestManager);
}
