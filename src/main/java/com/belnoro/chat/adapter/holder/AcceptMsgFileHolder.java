/*
 * Binds a received file message into a chat list row: an optional date header, a selection
 * checkbox, an avatar picked from genderMap, the sender line, and an icon chosen from the message
 * type shown beside the file name. Taps on the content run a small download flow keyed on the
 * message state. A confirm dialog starts the download and moves the state to downloading. Later
 * taps show a wait or failure toast, or ask the listener to preview the finished file. Checkbox
 * clicks and long presses go to the listener with the position captured at bind time.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.ui.dialog.ConfirmDialog;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;

/**
 * View lookups happen once in the constructor, while setData rewrites every bound view and
 * listener on each bind, because RecyclerView reuses holders for different messages.
 */
public class AcceptMsgFileHolder extends RecyclerView.ViewHolder implements IViewHolder{
    private View rootView;
    private CheckBox checkBox;
    private TextView dateView;
    private ImageView headerImage;
    private LinearLayout contentLayout;
    private TextView fileNameView;
    private RelativeLayout.LayoutParams layoutParams;
    private TextView agentNameView;
    private final ImageView fileIcon;

    public AcceptMsgFileHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox)itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        fileNameView = (TextView) itemView.findViewById(R.id.chat_item_filename);
        dateView = (TextView)itemView.findViewById(R.id.chat_item_date);
        headerImage = (ImageView)itemView.findViewById(R.id.chat_item_header);
        contentLayout = (LinearLayout)itemView.findViewById(R.id.chat_item_layout_content);
        agentNameView = (TextView)itemView.findViewById(R.id.chat_item_agent_name);
        fileIcon = (ImageView) itemView.findViewById(R.id.chat_item_icon);
        layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    }

    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager imagerLoader) {
        // Both branches set visibility so a reused row never keeps the date header of the message
        // it showed before.
        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateFormatUtils.getFormatDate(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }
        // isCheck decides whether the checkbox is shown at all and isDelete decides whether it is
        // ticked; both are written every bind so a recycled row starts clean.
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
        // Example: genderMap 2 picks the girl avatar, while 0, 4 or any other value keeps the
        // unknown-agent image.
        int drawbleId= R.mipmap.chat_agent_unknow;
        if(message.genderMap == 1){
            drawbleId=R.mipmap.chat_agent_boy;
        }else if(message.genderMap == 2){
            drawbleId= R.mipmap.chat_agent_girl;
        } else if(message.genderMap == 3){
            drawbleId= R.mipmap.chat_robot;
        }
        headerImage.setImageResource(drawbleId);
        // Produces the nick name, two spaces, then the message time in parentheses, e.g. "Support
        // (<formatted time>)".
        agentNameView.setText(message.nickName+"  "+String.format("(%s)", DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        // msgState is read once per bind. The tap handler reads the current state on each tap, so
        // the 199 set after confirming applies to the next tap.
        final int msgState =  message.getMsgState();
        final String docName = message.getSource();
        final String docType = message.getMsgType();
        int drawbleIconId= R.mipmap.chat_unknow_file_icon;
        // getMsgType() must not be null here. The match is exact and case-sensitive, so "PDF" or
        // "zip" keep the unknown-file icon.
        if(docType.equals("ppt")){
            drawbleIconId=R.mipmap.chat_ppt_icon;
        }else if(docType.equals("word")){
            drawbleIconId= R.mipmap.chat_word_icon;
        } else if(docType.equals("excel")){
            drawbleIconId= R.mipmap.chat_excel_icon;
        }else if(docType.equals("pdf")){
            drawbleIconId=R.mipmap.chat_pdf_icon;
        }else if(docType.equals("txt")){
            drawbleIconId=R.mipmap.chat_text_icon;
        }
        fileIcon.setImageResource(drawbleIconId);
        fileNameView.setText(docName);
        // The listener is replaced on each bind so it captures the current message. CheckBox
        // toggles before calling onClick, so isChecked() already holds the new state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onSelect(message,checkBox.isChecked(),position);
                }
            }
        });
        // Returning true consumes the long press, so the normal click handler below does not also
        // fire.
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message,v,position);
                }
                return true;
            }
        });
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the tap does nothing at all, not even the download dialog.
                if(AppUtil.checkNull(listener)){
                    return;
                }
                final int msgState = message.getMsgState();
                // 198: not downloaded yet, ask before starting the download (state becomes 199)
                if(msgState == MsgState.RECEIVER_NORMAL){
                    // Only confirming starts the download. Dismissing the dialog leaves the state
                    // unchanged, so the next tap asks again.
                    ConfirmDialog.getInstance().show(context, context.getResources().getString(R.string.chat_download_file_tips), new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // The state is set right after the download call but the row is not
                            // rebound, so the view looks the same; the next tap reads the new
                            // state and shows the wait toast.
                            GlobalManager.getInstance().download(message);
                            message.setMsgState(MsgState.RECEIVER_ING);
                        }
                    });
                }
                // Separate checks against the same snapshot taken at the top of the handler.
                if(msgState == MsgState.RECEIVER_ING){
                    Toast.makeText(context, context.getResources().getString(R.string.chat_file_downloading_wait), Toast.LENGTH_SHORT).show();
                }
                if(msgState == MsgState.RECEIVER_FAIL){
                    Toast.makeText(context, context.getResources().getString(R.string.chat_file_download_fail),Toast.LENGTH_SHORT).show();
                }
                // 200: downloaded, open the preview
                if(msgState == MsgState.RECEIVER_SUCCESS){
                    // Preview is offered only once the download has succeeded; any other state
                    // falls through with no action.
                    listener.onDocPreviewClick(message);
                }
            }
        });
    }
}
