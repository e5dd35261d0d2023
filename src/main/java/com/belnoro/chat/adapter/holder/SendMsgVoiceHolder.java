/*
 * Binds an outgoing voice chat message to a recycled list row: send time, selection checkbox, play
 * animation, read label, duration, sending/failed indicator and a fixed-size playback bar,
 * followed by click handlers that report to the supplied listener. All displayed state comes from
 * the ChatMessage on each call, and setData overwrites the previous bind's views and listeners.
 * The holder keeps no per-message state between binds; only the content layout params read once in
 * the constructor are carried over and reused.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.DisplayUtil;
import com.lc.commonlib.ToastUtils;

public class SendMsgVoiceHolder extends RecyclerView.ViewHolder implements IViewHolder{

    private View rootView;
    private TextView voiceTimeText;
    private TextView dateText;
    private ImageView headerImage;
    private ImageView voiceImage;
    private ImageView failImage;
    private ProgressBar progressBar;
    private CheckBox checkBox;
    private RelativeLayout.LayoutParams contentLayoutParams;
    private LinearLayout contentLayout;
    private TextView readStatusText;

    public SendMsgVoiceHolder(View v) {
        super(v);
        checkBox = (CheckBox) v.findViewById(R.id.chat_item_check);
        rootView = v.findViewById(R.id.chat_item_rootview);
        voiceTimeText = (TextView) v.findViewById(R.id.chat_item_voice_time);
        dateText = (TextView) v.findViewById(R.id.chat_item_date);
        headerImage = (ImageView) v.findViewById(R.id.chat_item_header);
        voiceImage = (ImageView) v.findViewById(R.id.chat_item_voice);
        failImage = (ImageView) v.findViewById(R.id.chat_item_fail);
        progressBar = (ProgressBar) v.findViewById(R.id.chat_item_progress);
        readStatusText = (TextView) v.findViewById(R.id.chat_item_message_read_status_tv);
        contentLayout = (LinearLayout) v.findViewById(R.id.chat_item_layout_content);
        // This one LayoutParams object is mutated and reapplied on every bind rather than fetched
        // again; the cast requires the content layout's parent to supply RelativeLayout params.
        contentLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    }

    @Override
    public void setData(final Context context, final ChatMessage chatMessage, final int position, final OnItemClickListener clickListener, RequestManager requestManager) {
        dateText.setText(String.format("(%s)",DateFormatUtils.getFormatMsgTime(chatMessage.getCreateTime())));
        // Visibility and checked state are both reset on every bind so a recycled row does not
        // show the previous message's selection.
        if (chatMessage.isCheck) {
            checkBox.setVisibility(View.VISIBLE);
        }else {
            checkBox.setVisibility(View.GONE);
        }
        if (chatMessage.isDelete) {
            checkBox.setChecked(true);
        }else {
            checkBox.setChecked(false);
        }
        //播放动画
        if (chatMessage.voicePlayState == 536){
            Drawable drawable = voiceImage.getDrawable();
            if (drawable instanceof AnimationDrawable)
                ((AnimationDrawable) drawable).start();
        }else {
            Drawable drawable = voiceImage.getDrawable();
            if (drawable instanceof AnimationDrawable){
                ((AnimationDrawable) drawable).stop();
                ((AnimationDrawable) drawable).selectDrawable(0);
            }
        }
        //已读/未读
        if (chatMessage.readStatus == 1) {
            readStatusText.setText(R.string.chat_message_read_state_read);
        }else {
            readStatusText.setText(R.string.chat_message_read_state_unread);
        }
        //语音时长
        voiceTimeText.setText(ChatUtil.formatElapsed(chatMessage.getVoiceTime()));
        headerImage.setImageResource(R.mipmap.chat_client);//头像
        //发送状态
        int state = chatMessage.getMsgState();
        if (state == MsgState.SEND_ING && progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (state == MsgState.SEND_ING && failImage.getVisibility() == View.VISIBLE) {
            failImage.setVisibility(View.GONE);
        }
        if (state == MsgState.SEND_SUCCESS && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (state == MsgState.SEND_SUCCESS && failImage.getVisibility() == View.VISIBLE) {
            failImage.setVisibility(View.GONE);
        }
        if (state == MsgState.SEND_FAIL && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (state == MsgState.SEND_FAIL && failImage.getVisibility() == View.GONE) {
            failImage.setVisibility(View.VISIBLE);
        }
        //播放条宽度
        contentLayoutParams.width = DisplayUtil.dip2px(context, 60);
        contentLayoutParams.height = DisplayUtil.dip2px(context, 35);
        contentLayout.setLayoutParams(contentLayoutParams);
        //点击选择选框
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener!=null)
                    clickListener.onSelect(chatMessage, checkBox.isChecked(), position);
            }
        });
        //播放声音
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.checkNull(clickListener))
                    return;
                clickListener.onPlayClick(voiceImage, chatMessage);
            }
        });
        //长按内容
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press even without a listener, so no click fires
            // after it.
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null) {
                    clickListener.onLongClick(chatMessage, v, position);
                }
                return true;
            }
        });
        //发送失败点击
        failImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the message's virus field equals "virus", a fixed toast is shown and no
                // retry is requested.
                if (chatMessage.virus.equals("virus")) {
                    ToastUtils.getInsctance().show(context, "\u975e\u6cd5\u8bed\u97f3");
                    return;
                }
                if (AppUtil.checkNull(clickListener))
                    return;
                // Both indicators are hidden before onFailClick and stay hidden until a later bind
                // sets them from the message state.
                failImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                clickListener.onFailClick(position, chatMessage);
            }
        });
    }

}
