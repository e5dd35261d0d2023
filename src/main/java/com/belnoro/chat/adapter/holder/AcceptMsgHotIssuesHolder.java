/*
 * Binds a received hot-issues message, whose content is a JSON object with one tappable row per
 * entry: the key is the question shown and the value is the issue sent on tap. setData fills the
 * date, checkbox, avatar and sender views, clears rows left from an earlier bind, parses the
 * content in key order and calls addHotIssue once per entry. Each row's tap handler either asks
 * the SDK for a live agent or passes the issue to the listener. Both paths sit behind a fast-click
 * guard, and passing an issue also depends on the session status.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AcceptMsgHotIssuesHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private CheckBox checkBox;
    private TextView dateView;
    private ImageView headerImage;
    private TextView agentNameView;
    private LinearLayout hotsLayout;
    private TextView titleView;

    public AcceptMsgHotIssuesHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = (TextView) itemView.findViewById(R.id.chat_item_date);
        headerImage = (ImageView) itemView.findViewById(R.id.chat_item_header);
        agentNameView = (TextView) itemView.findViewById(R.id.chat_item_agent_name);
        hotsLayout = (LinearLayout) itemView.findViewById(R.id.chat_item_layout_hots);
        titleView = (TextView) itemView.findViewById(R.id.chat_item_layout_title);
    }

    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener,RequestManager imageLoader) {
        // Empty content clears the rows, date and checkbox, then returns before anything else is
        // bound. getContent() must not be null.
        if(message.getContent().equals("")){
            hotsLayout.removeAllViews();
            dateView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            checkBox.setOnClickListener(null);
            return;
        }
        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateFormatUtils.getFormatDate(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }
        // isCheck controls whether the checkbox shows and isDelete whether it is ticked. Both are
        // set on every bind so a reused row drops its earlier state.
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
        // Example: genderMap 3 shows the robot avatar, and any value other than 1, 2 or 3 keeps
        // the unknown-agent image.
        int drawbleId = R.mipmap.chat_agent_unknow;
        if (message.genderMap == 1) {
            drawbleId = R.mipmap.chat_agent_boy;
        } else if (message.genderMap == 2) {
            drawbleId = R.mipmap.chat_agent_girl;
        } else if (message.genderMap == 3) {
            drawbleId = R.mipmap.chat_robot;
        }
        headerImage.setImageResource(drawbleId);
        agentNameView.setText(message.nickName+"  "+String.format("(%s)", DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        // CheckBox toggles itself before onClick runs, so onSelect receives the state after the
        // tap.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });
        String msgText = message.getContent();
        // Without this, a reused holder would append the new rows under the rows of the message it
        // showed before.
        if(hotsLayout.getChildCount() > 0){
            hotsLayout.removeAllViews();
        }
        // LinkedHashMap keeps the key order of the JSON text. For example, {"A":"x","B":"y"}
        // yields row A above row B.
        LinkedHashMap map = JSON.parseObject(msgText, LinkedHashMap.class);
        // A null parse result leaves the row list empty.
        if(!AppUtil.checkNull(map)){
            Set set = map.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry temp_map = (Map.Entry) iterator.next();
                // Keys and values are cast to String, so every entry must map a string to a string
                // or the cast throws ClassCastException.
                String question=(String) temp_map.getKey();
                String issue=(String) temp_map.getValue();
                addHotIssue(question,issue,context,listener,hotsLayout);
            }
        }
    }

    /**
     * Builds one horizontal row, a bullet icon followed by the question text, and appends it to
     * hotsLayout at full width and wrapped height.
     */
    public void addHotIssue(String question, final String issue, final Context context, final OnItemClickListener listener,LinearLayout hotsLayout){
        LinearLayout detailLayout = new LinearLayout(context);
        detailLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageView hotItemImage = new ImageView(context);
        hotItemImage.setImageResource(R.mipmap.chat_item_hot_point_icon);
        hotItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // LayoutParams sizes and margins are raw pixels, so the 32×32 icon and the 13 and 10
        // margins look smaller on denser screens. The text size 15 is in sp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(32, 32);
        layoutParams.topMargin=13;
        detailLayout.addView(hotItemImage,layoutParams);
        TextView textView=new TextView(context);
        textView.setText(question);
        textView.setTextSize(15);
        textView.setTextColor(Color.parseColor("#3b73b0"));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // setFlags replaces the paint's whole flag set with the given value rather than adding to
        // it.
        textView.getPaint().setFlags(8);
        LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order of guards: fast-click check first, then a missing listener, then the issue
                // is routed.
                if(ChatUtil.isFastClick()){
                    return;
                }
                if(AppUtil.checkNull(listener)){
                    return;
                }
                // This issue skips the listener and calls requestAgent directly. Because the
                // queued check sits only in the else branch, it runs even while the session is
                // queued, though a non-null listener is still required above.
                if(AppUtil.isEqual(issue,"transfer to live agent")){
                    GlobalManager.getInstance().requestAgent("");
                }else {
                    // Any other issue is dropped while the session status is "queued".
                    if(AppUtil.isEqual(ChatConstant.SESSION_STATUS,"queued")){
                        return;
                    }
                    listener.onHotIssuesHandle(issue);
                }
            }
        });
        layoutParamsText.leftMargin=10;
        detailLayout.addView(textView, layoutParamsText);
        hotsLayout.addView(detailLayout,params);
    }
}
