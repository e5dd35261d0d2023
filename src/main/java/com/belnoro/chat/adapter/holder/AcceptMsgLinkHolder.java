/*
 * Binds a received link message whose content is either a JSON object or plain text. When the
 * content parses as JSON and has a "type" key, the desc text is shown with a ClickableSpan over
 * the flag string from resources, or over the whole text when the flag is absent or leads.
 * Otherwise the whole view is underlined and made clickable. Both paths report taps through
 * onWeblinkClick with the position captured at bind time. Date, checkbox, avatar and long-press
 * handling match the other received-message holders.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.belnoro.chat.widget.emoj.EmojiconTextView;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptMsgLinkHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private CheckBox checkBox;
    private TextView dateView;
    private ImageView headerImage;
    private TextView agentNameView;
    private EmojiconTextView contentText;

    public AcceptMsgLinkHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = (TextView) itemView.findViewById(R.id.chat_item_date);
        headerImage = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentText = (EmojiconTextView) itemView.findViewById(R.id.chat_item_content_text);
        agentNameView = (TextView) itemView.findViewById(R.id.chat_item_agent_name);
    }

    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, RequestManager imagerLoader) {
        // Empty content returns before any view is bound; getContent() must not be null.
        if(message.getContent().equals("")){
            return;
        }
        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateFormatUtils.getFormatDate(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }
        // isCheck shows or hides the checkbox and isDelete sets its tick, both rewritten on every
        // bind.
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
        // Example: genderMap 3 shows the robot avatar; any value outside 1 to 3 keeps the
        // unknown-agent image.
        int drawbleId = R.mipmap.chat_agent_unknow;
        if (message.genderMap == 1) {
            drawbleId = R.mipmap.chat_agent_boy;
        } else if (message.genderMap == 2) {
            drawbleId = R.mipmap.chat_agent_girl;
        }else if (message.genderMap == 3) {
            drawbleId = R.mipmap.chat_robot;
        }
        headerImage.setImageResource(drawbleId);
        agentNameView.setText(message.nickName+"  "+String.format("(%s)", DateFormatUtils.getFormatMsgTime(message.getCreateTime())));

        // start and end stay 0 unless the JSON branch sets them; they bound the clickable span.
        int start = 0;
        int end = 0;
        String json = message.getContent();
        JSONObject jobj = null;
        // Content that is not a JSON object leaves jobj null and sends the bind to the plain-text
        // branch below.
        try {
            jobj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!AppUtil.checkNull(jobj) && jobj.has("type")) {
            // The flag text comes from a string resource, so it follows the app's current
            // language.
            String linkBlockFlag = context.getString(R.string.chat_link_block_flag);

            String link = jobj.optString("desc");
            int index = link.indexOf(linkBlockFlag);
            if (index != -1) {
                start = index;
            }
            // no flag inside the text (or at its start): the whole text is clickable
            if (start == 0) {
                end = link.length();
            } else {
                // Example: a 20-character desc with a 4-character flag found at index 12 gives a
                // span of 12 to 16, while a flag at index 0 or missing gives 0 to 20.
                end = start + linkBlockFlag.length();
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(link);
            ClickableSpan itemTouchListener = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (AppUtil.checkNull(listener)) {
                        return;
                    }

                    listener.onWeblinkClick(position, message);
                }
            };
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the clickable
            // range.
            builder.setSpan(itemTouchListener, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Turns off an underline and clears a view click listener that an earlier plain-text
            // bind may have left on this reused view, so only the span reacts to taps.
            contentText.getPaint().setUnderlineText(false);
            contentText.setOnClickListener(null);
            contentText.setText(builder);
        } else {
            // setFlags replaces every paint flag with the underline flag, which also clears
            // anti-aliasing; the next line turns it back on.
            contentText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
            contentText.getPaint().setAntiAlias(true);
            contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtil.checkNull(listener)) {
                        return;
                    }

                    listener.onWeblinkClick(position, message);
                }
            });

            // When parsing failed, the raw Content field is shown. When the JSON parsed but lacked
            // "type", its desc is shown instead.
            String content = jobj == null ? message.Content : jobj.optString("desc");
            contentText.setText(content);
        }
        // LinkMovementMethod is what delivers taps to the ClickableSpan; it is set on both
        // branches.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        // CheckBox toggles before onClick runs, so isChecked() reports the state after the tap.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });
        // Returning true consumes the long press so the click handling on the text does not also
        // run.
        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message, v, position);
                }
                return true;
            }
        });
    }
}
