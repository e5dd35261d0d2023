/*
 * Binds one outgoing location message to a reused chat row. It sets the timestamp, the selection
 * checkbox, the read label and the progress or fail indicator for the send state, and shows the
 * message content as the address text. Taps and long-presses on the address and checkbox clicks
 * are passed to the OnItemClickListener with the message and its adapter position. No handler is
 * set on the fail icon in this row.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.DateFormatUtils;

/**
 * 发送位置消息
 */
public class SendMsgLocationHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private TextView date;
    private ImageView header;
    private ImageView fail;
    private ProgressBar progress;
    private TextView address;
    private TextView readStatus;
    private CheckBox checkBox;
    private View rootView;

    /**
     * Caches the child views once; later binds only update them.
     */
    public SendMsgLocationHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        date = (TextView) itemView.findViewById(R.id.chat_item_date);
        header = (ImageView) itemView.findViewById(R.id.chat_item_header);
        fail = (ImageView) itemView.findViewById(R.id.chat_item_fail);
        progress = (ProgressBar) itemView.findViewById(R.id.chat_item_progress);
        address = (TextView) itemView.findViewById(R.id.chat_item_content_address);
        readStatus = (TextView) itemView.findViewById(R.id.chat_item_message_read_status_tv);
    }

    /**
     * context and requestManager are not used by this row; all data comes from the message.
     */
    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager requestManager) {
        date.setText(String.format("(%s)", DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        if (message.isCheck) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (message.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        //已读，未读标识
        if (message.readStatus == 1) {
            readStatus.setText(R.string.chat_message_read_state_read);
        } else {
            readStatus.setText(R.string.chat_message_read_state_unread);
        }

        header.setImageResource(R.mipmap.chat_client);

        //消息发送状态 199正在发送 200成功 201失败
        int msgState = message.getMsgState();
        // 199 swaps the fail icon for the progress bar. 201 swaps the progress
        // bar for the fail icon, and 200 hides both. Changes happen only when the visibility
        // differs, so other states leave both views as they were.
        if (msgState == MsgState.SEND_ING && progress.getVisibility() == View.GONE) {
            progress.setVisibility(View.VISIBLE);
        }
        if (msgState == MsgState.SEND_ING && fail.getVisibility() == View.VISIBLE) {
            fail.setVisibility(View.GONE);
        }
        if (msgState == MsgState.SEND_FAIL && progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.GONE);
        }
        if (msgState == MsgState.SEND_FAIL && fail.getVisibility() == View.GONE) {
            fail.setVisibility(View.VISIBLE);
        }
        if (msgState == MsgState.SEND_SUCCESS && progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.GONE);
        }
        if (msgState == MsgState.SEND_SUCCESS && fail.getVisibility() == View.VISIBLE) {
            fail.setVisibility(View.GONE);
        }
        // The message content is shown as-is as the address text; no parsing or formatting is
        // applied.
        address.setText(message.getContent());

        // isChecked is read when the click fires, after the toggle, so the listener receives the
        // new checked state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });
        // A tap on the address sends the position and message to onLocationClick.
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLocationClick(position, message);
            }
        });
        // The long-press is consumed in every case, so a long-press on the address never also
        // triggers its click.
        address.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onLongClick(message, view, position);
                }

                return true;
            }
        });
    }
}
