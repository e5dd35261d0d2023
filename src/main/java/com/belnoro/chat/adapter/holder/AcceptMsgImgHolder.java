/*
 * Binds a received image message. The date header, selection checkbox, avatar and sender line
 * follow the same rules as the other received-message holders. The content string is the image
 * address, loaded through ChatImageLoader with the RequestManager passed to setData. Taps on the
 * image go to onImageClick, long presses to onLongClick and checkbox clicks to onSelect, each
 * carrying the position captured at bind time.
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
import com.lc.commonlib.DateFormatUtils;

public class AcceptMsgImgHolder extends RecyclerView.ViewHolder implements IViewHolder{
    private CheckBox checkBox;
    private View rootView;
    private TextView dateView;
    private ImageView headerImage;
    private ImageView contentImage;
    private TextView agentNameView;
    public AcceptMsgImgHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox)itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = (TextView)itemView.findViewById(R.id.chat_item_date);
        headerImage = (ImageView)itemView.findViewById(R.id.chat_item_header);
        contentImage = (ImageView)itemView.findViewById(R.id.chat_item_content_image);
        agentNameView = (TextView)itemView.findViewById(R.id.chat_item_agent_name);
    }
    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager imagerLoader) {
        // Visibility is set in both branches so a reused row does not keep the previous message's
        // date header.
        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateFormatUtils.getFormatDate(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }
        // isCheck shows or hides the checkbox and isDelete sets its tick; both are rewritten every
        // bind.
        if(message.isCheck()){
            checkBox.setVisibility(View.VISIBLE);
        }else {
            checkBox.setVisibility(View.GONE);
        }
        if(message.isDelete()){
            checkBox.setChecked(true);
        }else {
            checkBox.setChecked(false);
        }
        // Example: genderMap 1 picks the boy avatar; any value outside 1 to 3 keeps the
        // unknown-agent image.
        int drawbleId= R.mipmap.chat_agent_unknow;
        if(message.genderMap == 1){
            drawbleId=R.mipmap.chat_agent_boy;
        }else if(message.genderMap == 2){
            drawbleId= R.mipmap.chat_agent_girl;
        }else if(message.genderMap == 3){
            drawbleId= R.mipmap.chat_robot;
        }
        headerImage.setImageResource(drawbleId);
        agentNameView.setText(message.nickName+"  "+String.format("(%s)", DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        // The content field holds the image address itself, not JSON or text.
        final String imageUrl = message.getContent();
        contentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The load runs through the RequestManager handed in by the caller rather than one created
        // here, and targets contentImage directly.
        ChatImageLoader.loadImage(imagerLoader,imageUrl).into(contentImage);
        // CheckBox has already toggled when onClick runs, so isChecked() is the new state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onSelect(message,checkBox.isChecked(),position);
                }
            }
        });
        // Returning true consumes the long press, so the image click handler does not also fire.
        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message,v,position);
                }
                return true;
            }
        });
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // Passes the tapped image view, the bound position and the message.
                listener.onImageClick(v,position,message);
            }
        });
    }
}
