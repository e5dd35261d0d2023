/*
 * Shows a history notice row by putting the message's content into a single TextView; the context,
 * position, listener and request manager passed to setData are ignored.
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

public class SystemHistoryNoticeHolder extends RecyclerView.ViewHolder implements IViewHolder{

    private final TextView historyText;

    public SystemHistoryNoticeHolder(View view){
        super(view);
        historyText = (TextView) view.findViewById(R.id.item_history_tv);
    }

    @Override
    public void setData(Context context, ChatMessage message, int position, OnItemClickListener listener, RequestManager requestManager) {
        // The content is shown as it is, with no formatting or click handling.
        historyText.setText(message.getContent());
    }

}
