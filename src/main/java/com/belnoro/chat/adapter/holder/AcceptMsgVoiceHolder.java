/*
 * Binds an incoming voice message row with a date header, selection checkbox, playback icon,
 * duration text, agent avatar and name, and a fixed-size content bubble. The playing state lives
 * in message.voicePlayState. On every bind the icon's AnimationDrawable is started or stopped to
 * match it. A tap on the bubble goes to onPlayClick with the icon view, and a long press goes to
 * onLongClick with the position.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.DisplayUtil;

public class AcceptMsgVoiceHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private TextView voiceTimeView;
    private TextView dateView;
    private ImageView headerView;
    private ImageView voiceView;
    private LinearLayout contentLayout;
    private TextView agentNameView;
    private CheckBox checkBox;
    /**
     * Taken once from contentLayout in the constructor and changed in place on every bind.
     */
    private RelativeLayout.LayoutParams layoutParams;

    public AcceptMsgVoiceHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        voiceTimeView = (TextView) itemView.findViewById(R.id.chat_item_voice_time);
        dateView = (TextView) itemView.findViewById(R.id.chat_item_date);
        headerView = (ImageView) itemView.findViewById(R.id.chat_item_header);
        voiceView = (ImageView) itemView.findViewById(R.id.chat_item_voice);
        contentLayout = (LinearLayout) itemView.findViewById(R.id.chat_item_layout_content);
        agentNameView = (TextView) itemView.findViewById(R.id.chat_item_agent_name);
        layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    }

    @Override
    public void setData(Context context, ChatMessage message, final int position, final OnItemClickListener itemListener, RequestManager glideManager) {
        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateFormatUtils.getFormatDate(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so a reused row carries no old date.
            dateView.setText("");
        }
        if (message.isCheck()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        // Checkbox visibility follows isCheck and its tick follows isDelete, and both are reset on
        // every bind because the view is reused.
        if (message.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        message.getMsgState();

        // 536: the voice message is playing, so its animation runs
        if (message.voicePlayState == 536) {
            // Only an AnimationDrawable icon is animated; any other drawable is left as it is in
            // both branches.
            Drawable drawable = voiceView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable animation = (AnimationDrawable) drawable;
                animation.start();
            }
        } else {
            Drawable drawable = voiceView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable animation = (AnimationDrawable) drawable;
                animation.stop();
                // Stopping alone would leave the current frame showing. Selecting frame 0 resets
                // the icon so a reused row does not look mid-playback.
                animation.selectDrawable(0);
            }
        }
        // The duration comes from getAudioDuration on the content at each bind; multiplying by 1L
        // widens it to long before formatting.
        long timeL = ChatUtil.getAudioDuration(message.getContent()) * 1L;
        voiceTimeView.setText(ChatUtil.formatElapsed(timeL));

        // genderMap values 1, 2 and 3 pick the three agent images; any other value keeps the
        // unknown-agent image.
        int headerRes = R.mipmap.chat_agent_unknow;
        if (message.genderMap == 1) {
            headerRes = R.mipmap.chat_agent_boy;
        } else if (message.genderMap == 2) {
            headerRes = R.mipmap.chat_agent_girl;
        }else if (message.genderMap == 3) {
            headerRes = R.mipmap.chat_robot;
        }
        headerView.setImageResource(headerRes);

        agentNameView.setText(message.nickName+"  "+String.format("(%s)",DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        // Every voice message gets the same bubble size whatever its duration. setLayoutParams is
        // called so the params changed in place take effect.
        layoutParams.width = DisplayUtil.dip2px(context, 60.0F);

        layoutParams.height = DisplayUtil.dip2px(context, 35.0F);

        contentLayout.setLayoutParams(layoutParams);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemListener != null) {
                    // The click has already toggled the box, so isChecked() reports the new state.
                    itemListener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtil.checkNull(itemListener)) {
                    // Unlike the long press, the tap passes the icon view instead of the row
                    // position.
                    itemListener.onPlayClick(voiceView, message);
                }
            }
        });

        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemListener != null) {
                    itemListener.onLongClick(message, v, position);
                }
                // Returning true consumes the long press, so the bubble's click does not also
                // fire.
                return true;
            }
        });


    }

}
