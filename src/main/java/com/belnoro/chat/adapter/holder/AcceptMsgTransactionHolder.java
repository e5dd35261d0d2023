/*
 * Binds an incoming chat message whose content is a JSON object into a list row. It sets the date
 * header, the selection checkbox, the agent avatar chosen by genderMap, and the name line with the
 * message time. It then shows the object's "resource" string with one clickable span that reports
 * the message through onlineTrade. Each call to setData that passes the empty-content check
 * rewrites these views and replaces every listener, so the holder can be reused for another
 * message.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptMsgTransactionHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private TextView dateView;
    private ImageView headerView;
    private TextView contentText;
    private TextView agentNameView;
    private CheckBox checkBox;

    public AcceptMsgTransactionHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = (TextView) itemView.findViewById(R.id.chat_item_date);
        headerView = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentText = (TextView) itemView.findViewById(R.id.chat_item_content_text);
        agentNameView = (TextView) itemView.findViewById(R.id.chat_item_agent_name);
    }

    @Override
    public void setData(Context context, ChatMessage message, final int position, final OnItemClickListener itemListener, RequestManager glideManager) {
        // Null or empty content ends binding before any view is touched. Content made only of
        // blanks passes here, fails as JSON below, and leaves the row with no text.
        if (message.getContent() == null || message.getContent().equals("")) {
            return;
        }

        // The header shows the full date only when isShowTime is set; the name line always carries
        // the message time.
        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateFormatUtils.getFormatDate(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }

        // isCheck decides whether the checkbox shows and isDelete whether it is ticked. Both are
        // set on every bind because the checkbox is reused across rows.
        if (message.isCheck()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (message.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // genderMap values 1, 2 and 3 pick the three agent images; any other value, including 0,
        // keeps the unknown-agent image.
        int headerRes = R.mipmap.chat_agent_unknow;
        if (message.genderMap == 1) {
            headerRes = R.mipmap.chat_agent_boy;
        } else if (message.genderMap == 2) {
            headerRes = R.mipmap.chat_agent_girl;
        } else if (message.genderMap == 3) {
            headerRes = R.mipmap.chat_robot;
        }
        headerView.setImageResource(headerRes);
        // The name line is the nickname, two spaces, then the message time in parentheses.
        agentNameView.setText(message.nickName + "  " + String.format("(%s)", DateFormatUtils.getFormatMsgTime(message.getCreateTime())));

        // If parsing fails, the stack trace is printed and url stays empty, so the row shows no
        // text. optString also yields an empty string when "resource" is missing.
        String source = message.getContent().trim();
        String url = "";
        try {
            JSONObject jsonObject = new JSONObject(source);
            url = jsonObject.optString("resource");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first link word found becomes clickable; without one the whole text is
        String linked = "此處";
        // The two CJK link words are tried first, in that order, and "here" last. An earlier word
        // in this order wins even if a later one appears sooner in the text.
        int found = url.indexOf(linked);
        if (found == -1) {
            linked = "此处";
            found = url.indexOf(linked);
        }

        if (found == -1) {
            linked = "here";
            found = url.indexOf(linked);
        }

        // Example: in "Pay here now" neither CJK word is found and "here" is found at index 4, so
        // the span runs from 4 to 8. With no link word the span runs from 0 to url.length().
        int start = found != -1 ? found : 0;

        int end = 0;
        if (found == -1) {
            end = url.length();
        } else {
            end = found + linked.length();
        }
        SpannableString spannableString = new SpannableString(AppUtil.checkNull(url) ? "" : url);
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View view) {
                // A tap passes the message with a null second argument to onlineTrade and does
                // nothing when there is no listener.
                if (!AppUtil.checkNull(itemListener)) {
                    itemListener.onlineTrade(message, null);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Only the colour is changed; super keeps ClickableSpan's default underline.
                ds.setColor(Color.parseColor("#3b73b0"));
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        contentText.setText(spannableString);
        // LinkMovementMethod is what lets the ClickableSpan inside the TextView receive taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemListener != null) {
                    // The click has already toggled the box, so isChecked() reports the new state.
                    itemListener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });

        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemListener != null) {
                    itemListener.onLongClick(message, v, position);
                }
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
    }

}
