/*
 * Shows a system notice row whose text is the chat_queue_count_hint string resource with the
 * message content substituted into it; nothing else about the message is used.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.sdk.entiy.ChatMessage;

public class SystemNoticeHolder extends RecyclerView.ViewHolder implements IViewHolder{

    private final TextView noticeText;

    public SystemNoticeHolder(View view) {
        super(view);
        noticeText = (TextView) view.findViewById(R.id.item_system_notice_tv);
    }

    @Override
    public void setData(Context context, ChatMessage chatMessage, int position, OnItemClickListener clickListener, RequestManager requestManager) {
        String queueCount = chatMessage.getContent();
        // The content string is the single format argument; if the resource holds no placeholder,
        // String.format ignores the extra argument and shows the resource text unchanged.
        noticeText.setText(String.format(context.getResources().getString(R.string.chat_queue_count_hint), queueCount));
    }

}
