/*
 * Binds one outgoing hyperlink message to a reused chat row. Besides the shared checkbox, read
 * label and send-state indicators, it parses the message content as JSON and shows its desc field.
 * Part or all of that text is made clickable and sent to onWeblinkClick. Fail-icon taps,
 * long-presses and checkbox clicks are forwarded to the OnItemClickListener with the message and
 * its position.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.widget.emoj.EmojiconTextView;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送超链接消息
 */
public class SendMsgLinkHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private TextView date;
    private EmojiconTextView content;
    private ImageView header;
    private ImageView fail;
    private ProgressBar progress;
    private CheckBox checkBox;
    private View rootView;
    private TextView readStatus;

    /**
     * Finds the child views once per holder, using generic findViewById so no casts are needed.
     */
    public SendMsgLinkHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        date = itemView.findViewById(R.id.chat_item_date);
        header = itemView.findViewById(R.id.chat_item_header);
        content = itemView.findViewById(R.id.tv_content);
        fail = itemView.findViewById(R.id.chat_item_fail);
        progress = itemView.findViewById(R.id.chat_item_progress);
        readStatus = itemView.findViewById(R.id.chat_item_message_read_status_tv);
    }

    /**
     * context is unused here; the link marker string comes from the application context obtained
     * through App instead.
     */
    @Override
    public void setData(Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager requestManager) {
        date.setText(String.format("(%s)",
                DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        if (message.isCheck()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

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
        header.setImageResource(R.mipmap.chat_client);
        //消息发送状态 199正在发送 200成功 201失败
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

        // The content must be a JSON object string. If parsing fails, the exception is printed and
        // json stays null, so no text is shown.
        String htmlContent = message.getContent();
        JSONObject json = null;
        try {
            json = new JSONObject(htmlContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Cleared first, so a recycled row never keeps the previous message's text when the JSON
        // is missing or has no "type" key.
        content.setText("");
        // Text is only built when the JSON object has a "type" key; the key's value is never read,
        // only desc is shown. optString returns an empty string when desc is absent.
        if (!AppUtil.checkNull(json)) {
            //如果包含type字段则解析相应的内容
            if (json.has("type")) {

                //需要显示阻断链接标识
                String linkFlag = App.getAppCtx().getString(R.string.chat_link_block_flag);
                String desc = json.optString("desc");
                int start = 0;
                int end = 0;
                // The clickable range covers the marker string when desc contains it. For example,
                // a marker found at index 6 with length 4 gives the span 6 to 10. When the marker
                // is absent, or sits at index 0, start is 0 and end becomes desc.length(), so the
                // whole desc is clickable. An empty desc gives a zero-length span.
                if (desc.indexOf(linkFlag) != -1) {
                    start = desc.indexOf(linkFlag);
                    end = start + linkFlag.length();
                }
                if (start == 0) {
                    end = desc.length();
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(desc);
                // The span forwards taps to onWeblinkClick. updateDrawState keeps the default link
                // styling from super and overrides only the color.
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        if (!AppUtil.checkNull(listener)) {
                            listener.onWeblinkClick(position, message);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.parseColor("#3b73b0"));
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setText(builder);
            }
        }
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the styled
        // text would not respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });
        //发送失败事件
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
