/*
 * Binds one outgoing image message to a reused chat row. It sets the checkbox, the read label, the
 * fail icon from the send state and the timestamp, then loads the image through Glide's
 * RequestManager. Taps and long-presses on the image, checkbox clicks and fail-icon taps are
 * passed to the OnItemClickListener with the message and its position. This row has no progress
 * bar, so sending and success look the same.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatImageLoader;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.ToastUtils;

/**
 * 发送图片消息
 */
public class SendMsgImgHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private TextView date;
    private ImageView contentImage;
    private ImageView header;
    private ImageView fail;
    private TextView readStatus;
    private CheckBox checkBox;
    private View rootView;

    /**
     * Caches the row's child views once; every later bind reuses these references.
     */
    public SendMsgImgHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        date = (TextView) itemView.findViewById(R.id.chat_item_date);
        header = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentImage = (ImageView) itemView.findViewById(R.id.chat_item_content_image);
        fail = (ImageView) itemView.findViewById(R.id.chat_item_fail);
        readStatus = (TextView) itemView.findViewById(R.id.chat_item_message_read_status_tv);
    }

    /**
     * requestManager must be non-null because every bind loads an image with it; context is used
     * only for the toast on a flagged image.
     */
    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager requestManager) {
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
        // Each check changes the fail icon only when its visibility differs: failure shows it, and
        // sending or success hides it. Any other state keeps what the previous bind left.
        if (message.getMsgState() == MsgState.SEND_FAIL && fail.getVisibility() == View.GONE) {
            fail.setVisibility(View.VISIBLE);
        }

        if (message.getMsgState() == MsgState.SEND_ING && fail.getVisibility() == View.VISIBLE) {
            fail.setVisibility(View.GONE);
        }
        if (message.getMsgState() == MsgState.SEND_SUCCESS && fail.getVisibility() == View.VISIBLE) {
            fail.setVisibility(View.GONE);
        }

        //已读，未读标识
        if (message.readStatus == 1) {
            readStatus.setText(R.string.chat_message_read_state_read);
        } else {
            readStatus.setText(R.string.chat_message_read_state_unread);
        }
        date.setText(String.format("(%s)", DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        header.setImageResource(R.mipmap.chat_client);
        // The message content is passed as the image source, and the request targets contentImage.
        // Rebinding a reused row starts a new load into the same view.
        ChatImageLoader.loadImage(requestManager, message.getContent()).into(contentImage);

        // isChecked is read inside the click, after the toggle, so the listener gets the box's new
        // state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });

        //图片长按事件
        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onLongClick(message, view, position);
                    return true;
                }

                return true;
            }
        });

        //图片点击事件
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener == null) {
                    return;
                }

                listener.onImageClick(view, position, message);

            }

        });

        //发送失败事件
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // virus must be non-null. "virus" shows a toast and keeps the fail icon; otherwise
                // the icon is hidden before onFailClick, and it reappears only if a later bind
                // sees a failed state.
                if (message.virus.equals("virus")) {
                    ToastUtils.getInsctance().show(context, "非法图片");
                } else if (listener != null) {
                    fail.setVisibility(View.GONE);

                    listener.onFailClick(position, message);

                }

            }

        });

    }
}
