/*
 * Binds a received video-call invitation. The content is HTML-like text, and each link in it is
 * passed to ChatUtil.setWebLinkSpan; reject and answer buttons sit below the text. The message's
 * isHandleInvite flag decides whether those buttons show. markInviteHandled sets it when either
 * button is tapped, so later binds keep them hidden. Answering proceeds only while
 * ChatConstant.SESSION_STATUS is "established" and then hands the room id and the message's
 * EnableVideo value to the listener. A more/pack-up button switches the text between three lines
 * and full length and records the choice in packUpStatus.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.MulteLinesShowTouch;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.ToastUtils;

public class AcceptMsgInviteHolder extends RecyclerView.ViewHolder implements IViewHolder{
    private View rootView;
    private CheckBox checkBox;
    private TextView dateView;
    private ImageView headerImage;
    private TextView contentText;
    private TextView agentNameView;
    private Button cancelButton;
    private Button answerButton;
    private final LinearLayout inviteContainer;
    private final View contentDivider;
    private final View contentDividerMore;
    private final TextView moreButton;

    public AcceptMsgInviteHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = (TextView) itemView.findViewById(R.id.chat_item_date);
        headerImage = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentText = (TextView) itemView.findViewById(R.id.chat_item_content_text);
        agentNameView = (TextView) itemView.findViewById(R.id.chat_item_agent_name);
        cancelButton= (Button) itemView.findViewById(R.id.chat_video_call_invite_cancel_btn);
        answerButton = (Button) itemView.findViewById(R.id.chat_video_call_invite_answer_btn);
        inviteContainer= (LinearLayout) itemView.findViewById(R.id.chat_item_invite_container);
        contentDivider=itemView.findViewById(R.id.chat_item_content_divider);
        contentDividerMore=itemView.findViewById(R.id.chat_item_content_divider_more);
        moreButton=(TextView) itemView.findViewById(R.id.chat_item_content_more_btn);
    }

    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager imagerLoader) {
        // Empty content returns before any view is bound; getContent() must not be null.
        if(message.getContent().equals("")){
            return;
        }
        // isCheck shows or hides the checkbox and isDelete sets its tick, rewritten on each bind.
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
        int drawbleId= R.mipmap.chat_agent_unknow;
        if(message.genderMap == 1){
            drawbleId=R.mipmap.chat_agent_boy;
        }else if(message.genderMap == 2){
            drawbleId= R.mipmap.chat_agent_girl;
        }else if(message.genderMap == 3){
            drawbleId= R.mipmap.chat_robot;
        }
        headerImage.setImageResource(drawbleId);
        // Reads the handled flag on every bind, so an invite answered or rejected earlier keeps
        // its buttons hidden when the row is redrawn.
        if(message.isHandleInvite){
            inviteContainer.setVisibility(View.GONE);
            contentDivider.setVisibility(View.GONE);
        } else {
            inviteContainer.setVisibility(View.VISIBLE);
            contentDivider.setVisibility(View.VISIBLE);
        }

        String dateTime = DateFormatUtils.getFormatMsgTime(message.getCreateTime());
        agentNameView.setText(message.nickName+"  "+String.format("(%s)", dateTime));
        String inviteTxt = message.getContent();
        // Each bind starts expanded, with unlimited lines and the more button and its divider
        // hidden, whatever packUpStatus holds.
        contentText.setOnTouchListener(new MulteLinesShowTouch());
        contentText.setMaxLines(Integer.MAX_VALUE);
        contentDividerMore.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        // Html.fromHtml treats raw newlines as spaces, so they become <br> first. For example,
        // "Join\nnow" renders on two lines instead of "Join now".
        Spanned spanned = Html.fromHtml(inviteTxt.replaceAll("\n", "<br>"));
        // The spanned result is copied into a builder so its spans can be changed. getSpans then
        // collects every URLSpan made from anchor tags in the content.
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        URLSpan urls[]= ssb.getSpans(0, spanned.length(), URLSpan.class);
        for(URLSpan url:urls) {
            ChatUtil.setWebLinkSpan(context,ssb, url, listener);
        }
        contentText.setText(ssb);
        moreButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Toggle: packUpStatus 1 expands to full length, sets 2 and shows the pack-up text
                // right-aligned. Any other value collapses to three lines, sets 1 and shows the
                // centred learn-more text with its divider.
                if (message.packUpStatus == 1) {
                    message.packUpStatus = 2;
                    contentDividerMore.setVisibility(View.GONE);
                    contentText.setMaxLines(Integer.MAX_VALUE);
                    moreButton.setText(context.getResources().getString(R.string.chat_text_click_pack_up));
                    moreButton.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                }else{
                    message.packUpStatus = 1;
                    moreButton.setText(context.getResources().getString(R.string.chat_text_click_learn_more));
                    moreButton.setGravity(Gravity.CENTER);
                    contentText.setMaxLines(3);
                    contentDividerMore.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invite is marked handled before the listener check, so the buttons disappear
                // even when no listener is set.
                markInviteHandled(message);

                if (!AppUtil.checkNull(listener)) {
                    listener.onRejectVideoCall(message);
                }
            }
        });
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marking comes before the session check. When the session is no longer
                // "established", the invite still counts as handled and only the toast appears.
                markInviteHandled(message);

                if ( ! AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
                    ToastUtils.getInsctance().show(context,context.getResources().getString(R.string.chat_invite_session_end_tip));
                    return;
                }
                if (!AppUtil.checkNull(listener)) {
                    // The room id comes from ChatConstant, not from the message; only the video
                    // flag is read from the message.
                    listener.onAcceptVideoCall(ChatConstant.ROOM_ID, message.EnableVideo);
                }
            }
        });
    }

    /**
     * Hides the buttons at once and stores the flag on the message, so the bind-time check keeps
     * them hidden on later binds of this message.
     */
    private void markInviteHandled(ChatMessage message) {
        inviteContainer.setVisibility(View.GONE);
        contentDivider.setVisibility(View.GONE);
        message.isHandleInvite = true;
    }
}
