/*
 * Binds one outgoing text message to a reused chat row. It sets the timestamp, the selection
 * checkbox, the read label and the progress or fail indicator for the send state, and shows the
 * trimmed text in an emoji-capable text view with link movement enabled. Checkbox clicks,
 * fail-icon taps and long-presses are forwarded to the OnItemClickListener with the message and
 * its position.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.text.method.LinkMovementMethod;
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
import com.belnoro.chat.widget.emoj.EmojiconTextView;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.DateFormatUtils;

/**
 * 发送文字消息
 */
public class SendMsgTextHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private TextView date;
    private EmojiconTextView content;
    private ImageView header;
    private ImageView fail;
    private ProgressBar progress;
    private TextView readStatus;
    private CheckBox checkBox;
    private View rootView;

    /**
     * Looks up the child views once per holder; each bind reuses these references.
     */
    public SendMsgTextHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        date = (TextView) itemView.findViewById(R.id.chat_item_date);
        header = (ImageView) itemView.findViewById(R.id.chat_item_header);
        content = (EmojiconTextView) itemView.findViewById(R.id.tv_content);
        fail = (ImageView) itemView.findViewById(R.id.chat_item_fail);
        progress = (ProgressBar) itemView.findViewById(R.id.chat_item_progress);
        readStatus = (TextView) itemView.findViewById(R.id.chat_item_message_read_status_tv);
    }

    /**
     * context and requestManager are not used; everything comes from the message and the listener.
     */
    @Override
    public void setData(Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager requestManager) {
        date.setText(String.format("(%s)",
                DateFormatUtils.getFormatMsgTime(message.getCreateTime())));

        //显示复选框
        if (message.isCheck()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        //复选框选中
        if (message.isDelete) {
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
        header.setImageResource(R.mipmap.chat_client);
        int msgState = message.getMsgState();
        // 199 swaps the fail icon for the progress bar. 201 swaps the progress
        // bar for the fail icon, and 200 hides both. Each view changes only when its visibility
        // differs.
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
        // getContent must be non-null or trim throws. Leading and trailing whitespace is removed,
        // so "  hi \n" is shown as "hi".
        String s = message.getContent().trim();
        // The link listener is set before the text, so it is already installed when setText runs;
        // the anonymous listener overrides nothing.
        content.setOnLinkClickListener(new EmojiconTextView.OnLinkClickListener() {
        });
        content.setText(s);
        // LinkMovementMethod lets clickable spans inside the text receive taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        // The handler is set on every bind so it captures this message and position; isChecked
        // gives the state after the toggle.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });

        //消息发送失败事件
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    fail.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    listener.onFailClick(position, message);
                }
            }
        });

        //超文本长按事件
        content.setOnLongClickListener(new View.OnLongClickListener() {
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
