/*
 * Binds one outgoing file message to a reused chat row. It sets the timestamp, the selection
 * checkbox, the read label, the file name and an icon chosen from the message type, then shows or
 * hides the progress bar and fail icon from the send state. Taps, long-presses and checkbox clicks
 * go to the OnItemClickListener with the message and its adapter position. Tapping the fail icon
 * either warns that the file is flagged or hands the message back to the listener.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.ToastUtils;

/**
 * 发送文件消息
 */
public class SendMsgFileHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private TextView date;
    private LinearLayout contentLayout;
    private ImageView icon;
    private TextView fileName;
    private ImageView header;
    private ImageView fail;
    private ProgressBar progress;
    private RelativeLayout.LayoutParams contentParams;
    private TextView readStatus;
    private CheckBox checkBox;
    private View rootView;

    /**
     * Looks up the child views once per holder, so each later bind only updates them; findViewById
     * returns null for any id missing from the inflated row.
     */
    public SendMsgFileHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        icon = (ImageView) itemView.findViewById(R.id.chat_item_icon);
        fileName = (TextView) itemView.findViewById(R.id.chat_item_filename);
        date = (TextView) itemView.findViewById(R.id.chat_item_date);
        header = (ImageView) itemView.findViewById(R.id.chat_item_header);
        fail = (ImageView) itemView.findViewById(R.id.chat_item_fail);
        progress = (ProgressBar) itemView.findViewById(R.id.chat_item_progress);
        contentLayout = (LinearLayout) itemView.findViewById(R.id.chat_item_layout_content);
        readStatus = (TextView) itemView.findViewById(R.id.chat_item_message_read_status_tv);
        // The cast only succeeds when the content layout's parent in the row is a RelativeLayout;
        // any other parent throws ClassCastException while the holder is built.
        contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    }

    /**
     * Runs on every bind of a reused row, so each view is set from the current message rather than
     * left from the one shown before.
     */
    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager requestManager) {
        // The formatted time is wrapped in parentheses, giving text such as "(formatted time)".
        date.setText(String.format("(%s)", DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        // isCheck shows the checkbox in multi-select mode and isDelete sets its checked state;
        // both branches are needed because a recycled row keeps the last message's state.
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
        String msgType = message.getMsgType();
        int msgState = message.getMsgState();
        fileName.setText(message.getSource());
        int type;
        // msgType must be non-null, and the match is exact and case-sensitive: "pdf" gets the PDF
        // icon, while "PDF" or "zip" falls through to the unknown-file icon.
        if (msgType.equals("ppt")) {
            type = R.mipmap.chat_ppt_icon;
        } else if (msgType.equals("word")) {
            type = R.mipmap.chat_word_icon;
        } else if (msgType.equals("excel")) {
            type = R.mipmap.chat_excel_icon;
        } else if (msgType.equals("pdf")) {
            type = R.mipmap.chat_pdf_icon;
        } else if (msgType.equals("txt")) {
            type = R.mipmap.chat_text_icon;
        } else {
            type = R.mipmap.chat_unknow_file_icon;
        }
        icon.setImageResource(type);
        header.setImageResource(R.mipmap.chat_client);
        // Sending shows the progress bar, failure shows the fail icon, and success hides both; any
        // other state leaves both views as the previous bind set them.
        if (msgState == MsgState.SEND_ING) {
            progress.setVisibility(View.VISIBLE);
            fail.setVisibility(View.GONE);
        }
        if (msgState == MsgState.SEND_FAIL) {
            fail.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
        if (msgState == MsgState.SEND_SUCCESS) {
            progress.setVisibility(View.GONE);
            fail.setVisibility(View.GONE);
        }

        // The click handlers are set again on each bind so they capture this message and position;
        // isChecked is read at click time, after the toggle, so it gives the new state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }

                listener.onDocPreviewClick(message);
            }
        });

        //文件长按事件
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onLongClick(message, view, position);
                    return true;
                }

                return true;
            }
        });

        //发送失败事件
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // virus must be non-null. A value of "virus" only shows a toast and leaves the
                // fail icon visible; otherwise both indicators are hidden before onFailClick runs,
                // and they stay hidden until the next bind.
                if (message.virus.equals("virus")) {
                    ToastUtils.getInsctance().show(context, context.getResources().getString(R.string.chat_ilege_file));
                } else if (listener != null) {
                    fail.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    listener.onFailClick(position, message);
                }
            }
        });
    }


}
