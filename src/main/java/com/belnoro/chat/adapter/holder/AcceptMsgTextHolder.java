/*
 * Binds a received text message: time header, delete-mode checkbox, an avatar chosen by genderMap,
 * a sender line and a body with a collapse toggle for long text. The body is rendered in one of
 * two ways. When the message's reason is one of six listed values, such as "clientend" or
 * "queue_up_limit", the text after the first "!" becomes a link that calls
 * GlobalManager.requestAgent. Otherwise [link] markup and HTML anchors become clickable spans
 * through ChatUtil. Collapse state is kept on the ChatMessage in packUpStatus. Selection and long
 * presses go to the OnItemClickListener.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.MulteLinesShowTouch;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.chat.widget.emoj.EmojiconTextView;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.Logger;

public class AcceptMsgTextHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private View rootView;
    private TextView dateView;
    private EmojiconTextView contentText;
    private TextView agentNameText;
    private final View contentDivider;
    private final TextView moreButton;
    private CheckBox checkBox;
    private ImageView headerImage;


    public AcceptMsgTextHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = (TextView) itemView.findViewById(R.id.chat_item_date);
        headerImage = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentText = (EmojiconTextView) itemView.findViewById(R.id.chat_item_content_text);
        agentNameText = (TextView) itemView.findViewById(R.id.chat_item_agent_name);
        contentDivider = itemView.findViewById(R.id.chat_item_content_divider_more);
        moreButton = (TextView) itemView.findViewById(R.id.chat_item_content_more_btn);
    }

    @Override
    public void setData(Context context, ChatMessage msg, int position,
                        OnItemClickListener l, RequestManager manager) {
        // Content equal to "" returns before any view is bound.
        if (AppUtil.isEqual(msg.getContent(), "")) {
            return;
        }
        if (msg.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateFormatUtils.getFormatDate(msg.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }
        //判断是否处于删除状态
        if (msg.isCheck()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (msg.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        int imgResID;
        if (msg.genderMap == 1) {
            imgResID = R.mipmap.chat_agent_boy;
        } else if(msg.genderMap == 2) {
            imgResID = R.mipmap.chat_agent_girl;
        } else if(msg.genderMap == 3) {
            imgResID = R.mipmap.chat_robot;
        } else{
            imgResID = R.mipmap.chat_agent_unknow;
        }

        headerImage.setImageResource(imgResID);

        agentNameText.setText(msg.nickName + "  " + String
                .format("(%s)", DateFormatUtils.getFormatMsgTime(msg.getCreateTime())));

        String content;
        // When AppUtil.checkNull flags the content, an empty string is used, so the length,
        // indexOf and contains calls below always have a string to work on.
        if (AppUtil.checkNull(msg.getContent())) {
            content = "";
        } else {
            content = msg.getContent();
        }
        contentText.setOnLinkClickListener(new EmojiconTextView.OnLinkClickListener() {
            @Override
            public void onLinkClickListener(String oruginalTxt) {

            }
        });
        contentText.setOnTouchListener(new MulteLinesShowTouch());
        // Over 500 characters the toggle appears: packUpStatus 1 starts collapsed to three lines
        // with the divider, and other values start expanded. Shorter bodies reset the row to full
        // height with no button, clearing state left by a recycled row.
        if (content.length() > 500) {
            if (msg.packUpStatus == 1) {
                moreButton.setText(context.getResources().getString(R.string.chat_text_click_learn_more));
                moreButton.setGravity(Gravity.CENTER);
                contentText.setMaxLines(3);
                contentDivider.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
            } else {
                contentDivider.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                contentText.setMaxLines(Integer.MAX_VALUE);
                moreButton.setText(context.getResources().getString(R.string.chat_text_click_pack_up));
                moreButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

        } else {
            contentText.setMaxLines(Integer.MAX_VALUE);
            contentDivider.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        }

        // Flips packUpStatus between 1 and 2 and redraws to match. Because the value is stored on
        // msg, the next bind of this message shows the same state.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msg.packUpStatus == 1) {
                    msg.packUpStatus = 2;
                    contentDivider.setVisibility(View.GONE);
                    contentText.setMaxLines(Integer.MAX_VALUE);
                    moreButton.setText(context.getResources().getString(R.string.chat_text_click_pack_up));
                    moreButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    msg.packUpStatus = 1;
                    moreButton.setText(context.getResources().getString(R.string.chat_text_click_learn_more));
                    moreButton.setGravity(Gravity.CENTER);
                    contentText.setMaxLines(3);
                    contentDivider.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // For these six reason values the body is not parsed as HTML. It is shown as plain text
        // with a clickable tail.
        if ("clientend".equals(msg.reason) ||
                "agentend".equals(msg.reason) ||
                AppUtil.isEqual(msg.reason,"login_other_equipment") ||
                AppUtil.isEqual(msg.reason,"login_other_account") ||
                AppUtil.isEqual(msg.reason,"agent_chat_offline") ||
                AppUtil.isEqual(msg.reason, "queue_up_limit")) {
            SpannableStringBuilder style = new SpannableStringBuilder(content);
            // The link runs from just after the first "!" to the end of the text. In "Chat
            // ended!Reconnect" the "!" is at index 10, so "Reconnect" (11 to 20) becomes the link.
            // Without any "!", indexOf returns -1 and the span starts at 0, covering the whole
            // text.
            int newConnStart = content.indexOf("!");
            style.setSpan(new ForegroundColorSpan(Color.BLUE), newConnStart + 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Clicks do nothing while the session status is "established", so an open
                    // session does not send another agent request.
                    if (ChatConstant.SESSION_STATUS.equals("established")) {
                        return;
                    }
                    GlobalManager.getInstance().requestAgent("");
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#3b73b0"));
                }
            }, newConnStart + 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentText.setText(style);
        } else {
            // 将 [link ... submit=...]...[/link] 标记转换为 HTML 链接
            SpannableStringBuilder sp;
            if (content.contains("link")) {
                Spanned tempSpan = Html.fromHtml(content.replaceAll("\n", "<br>")
                        .replaceAll("\\[link", "<br/><a")
                        .replaceAll("submit=", "href=")
                        .replaceAll("\\[/link]", "</a>")
                        .replaceAll("]", ">"));
                sp = new SpannableStringBuilder(tempSpan);
                // Each resulting URLSpan is passed to ChatUtil.setLinkSpan together with the item
                // listener, which receives the link clicks.
                URLSpan[] urls = sp.getSpans(0, tempSpan.length(), URLSpan.class);
                for (int i = 0; i < urls.length; i++) {
                    String url = urls[i].getURL();
                    Logger.getInstance().error(AcceptMsgTextHolder.class, "url:" + url);
                    ChatUtil.setLinkSpan(context, sp, urls[i], l);
                }
            } else {
                // Without "link", only newlines are converted. HTML anchors already in the text
                // still yield URLSpans, and these go to setWebLinkSpan instead.
                Spanned tempSpan = Html.fromHtml(content.replaceAll("\n", "<br>"));
                sp = new SpannableStringBuilder(tempSpan);
                URLSpan[] urls = sp.getSpans(0, tempSpan.length(), URLSpan.class);
                for (int i = 0; i < urls.length; i++) {
                    ChatUtil.setWebLinkSpan(context, sp, urls[i], l);
                }
            }
            contentText.setText(sp);
        }

        // In delete mode, reports the checkbox's new state for this message and position. The
        // click is ignored without a listener.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.onSelect(msg, checkBox.isChecked(), position);
                }
            }
        });

        // Returns true even without a listener, so a long press on the body is always consumed.
        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (l != null) {
                    l.onLongClick(msg, v, position);
                }
                return true;
            }
        });
    }
}
