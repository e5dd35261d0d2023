package com.belnoro.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.adapter.holder.AcceptMsgFileHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgHotIssuesHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgImgHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgInviteHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgLinkHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgRebootHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgTextAnswerHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgTextHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgTransactionHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgTxtImgHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgVideoHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgVoiceHolder;
import com.belnoro.chat.adapter.holder.SendMsgFileHolder;
import com.belnoro.chat.adapter.holder.SendMsgImgHolder;
import com.belnoro.chat.adapter.holder.SendMsgLinkHolder;
import com.belnoro.chat.adapter.holder.SendMsgLocationHolder;
import com.belnoro.chat.adapter.holder.SendMsgTextHolder;
import com.belnoro.chat.adapter.holder.SendMsgVideoHolder;
import com.belnoro.chat.adapter.holder.SendMsgVoiceHolder;
import com.belnoro.chat.adapter.holder.SystemHistoryNoticeHolder;
import com.belnoro.chat.adapter.holder.SystemNoticeHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgType;
import com.lc.commonlib.AppUtil;

import java.util.List;
import java.util.Map;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener listener;

    private Context context;
    private LayoutInflater inflater;
    private RequestManager imageLoader;

    private Map<String, Integer> positions = ChatConstant.IDs_Positions;

    public ChatAdapter(Context context, RequestManager imageLoader) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
    }

    /**
     * 重建positions
     */
    private void rebuildPositions(){
        if(positions != null){
            positions.clear();
            for (int i = 0; i < ChatConstant.Datas.size(); i++) {
                if(!positions.containsKey(ChatConstant.Datas.get(i).getMsgId())){
                    positions.put(ChatConstant.Datas.get(i).getMsgId(),i);
                }
            }
        }
    }

    /**
     * 判断这组消息的第一条是否已在列表中
     */
    private boolean containsFirstMessage(List<ChatMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return false;
        }
        if (ChatConstant.Datas.size() == 0) {
            return false;
        }
        if (positions != null && positions.size() != 0) {
            return positions.containsKey(messages.get(0).getMsgId());
        } else {
            return false;
        }
    }

    public void appendMessage(ChatMessage msg) {
        if (TextUtils.isEmpty(msg.getContent())){
            return;
        }
        //用于标记，是否进入了选择状态
        msg.isCheck = false;
        msg.isDelete = false;
        msg.isShowTime = false;

        ChatConstant.Datas.add(msg);
        positions.put(msg.getMsgId(), ChatConstant.Datas.size() - 1);
        notifyItemInserted(ChatConstant.Datas.size() - 1);
    }

    public void insertMessageAt(ChatMessage msg,int position) {
        if (TextUtils.isEmpty(msg.getContent())){
            return;
        }
        if (ChatConstant.Datas.size() > 0) {
            long lastTime=(ChatConstant.Datas.get(position).getCreateTime());
            long currentTime=(msg.getCreateTime());
            int removeMilliseconds;
            if (currentTime - lastTime < 5*60*1000) {
                removeMilliseconds = -1;
            } else if (currentTime - lastTime == 5*60*1000) {
                removeMilliseconds = 0;
            } else {
                removeMilliseconds = 1;
            }
        }
        msg.isCheck = false;
        msg.isShowTime = false;
        ChatConstant.Datas.add(position+1, msg);
        rebuildPositions();
        notifyItemInserted(position+1);
    }

    /**
     * 将指定的邀请消息标记为已处理
     */
    public void markInviteHandled(String inviteMsgId) {
        if (!positions.containsKey(inviteMsgId)){
            return;
        }
        Integer position = positions.get(inviteMsgId);
        if (ChatConstant.Datas.size() <= position){
            return;
        }
        ChatMessage msg = ChatConstant.Datas.get(position);
        if(AppUtil.checkNull(msg)){
            return;
        }
        //是否处理邀请标志
        if (!msg.isHandleInvite) {
            msg.isHandleInvite = true;
            notifyItemChanged(position);
        }
    }

    public void prependMessages(List<ChatMessage> messages) {
        if (containsFirstMessage(messages)) {
            return;
        }
        if (messages == null || messages.size() <= 0) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage msg = messages.get(i);
            String content = msg.getContent();
            if (content != null && content.startsWith("\u0004")) {
                continue;
            }
            int removeMilliseconds = 0;
            if (i > 0) {
                long lastTime = messages.get(i - 1).getCreateTime();
                long currentTime = msg.getCreateTime();
                if (currentTime - lastTime < 5*60*1000) {
                    removeMilliseconds = -1;
                } else if (currentTime - lastTime == 5*60*1000) {
                    removeMilliseconds = 0;
                } else {
                    removeMilliseconds = 1;
                }
            }
            msg.isShowTime = false;
            msg.isCheck = false;
            messages.set(i, msg);
        }
        //头部添加更改后用于显示的数据 ，notifyDataSetChanged()刷新整个列表
        ChatConstant.Datas.addAll(0, messages);
        rebuildPositions();
        notifyDataSetChanged();
    }

    public void addItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 更新一条消息的状态和内容，不替换消息对象
     */
    public void updateMessage(ChatMessage message) {
        if (!positions.containsKey(message.getMsgId())){
            return;
        }
        int position = positions.get(message.getMsgId());
        if (ChatConstant.Datas.size() <= position){
            return;
        }
        ChatMessage msg = ChatConstant.Datas.get(position);
        msg.setMsgState(message.getMsgState());
        msg.virus = message.virus;
        if(!AppUtil.checkNull(message.Content) && !AppUtil.isEmpty(message.Content)){
            msg.Content = message.Content;
        }
        notifyItemChanged(position);
    }

    /**
     * 在指定位置插入一条尚未存在的消息
     */
    public void insertMessageIfAbsent(ChatMessage message, int position) {
        if (positions.containsKey(message.MsgId)) {
            return;
        }
        ChatConstant.Datas.add(position, message);
        rebuildPositions();
        notifyItemInserted(position);
    }

    /**
     * 更新一条消息的已读状态
     */
    public void updateReadStatus(ChatMessage message) {
        if (!positions.containsKey(message.getMsgId())){
            return;
        }
        int position = positions.get(message.getMsgId());
        if (ChatConstant.Datas.size() <= position){
            return;
        }
        ChatMessage m = ChatConstant.Datas.get(position);
        m.readStatus = message.readStatus;
        notifyItemChanged(position);
    }

    /**
     * 替换一条消息
     */
    public void replaceMessage(ChatMessage message) {
        if (AppUtil.checkNull(message)) {
            return;
        }
        if (AppUtil.isEmpty(message.MsgId)) {
            return;
        }
        if (!positions.containsKey(message.MsgId)){
            return;
        }
        Integer position = positions.get(message.MsgId);
        if (position >= ChatConstant.Datas.size()){
            return;
        }
        ChatConstant.Datas.set(position, message);
        notifyItemChanged(position);
    }

    /**
     * 删除一条消息
     */
    public void removeMessage(ChatMessage msg) {
        if (!positions.containsKey(msg.getMsgId())) {
            return;
        }
        int position = positions.get(msg.getMsgId());
        if (ChatConstant.Datas.size() > position) {
            ChatConstant.Datas.remove(position);
            positions.remove(msg.getMsgId());
            rebuildPositions();
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return ChatConstant.Datas.size();
    }

    @Override
    public int getItemViewType(int position) {
        int result = 0;
        if (ChatConstant.Datas.size() == 0) {
            result = MsgType.CHAT_ITEM_SEND_TEXT;
        } else {
            result = ChatConstant.Datas.get(position).getType();
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage item = ChatConstant.Datas.get(position);
        if (item == null) {
            return;
        }

        switch (item.getType()) {
            //发送的消息
            case MsgType.CHAT_ITEM_SEND_TEXT: {
                ((SendMsgTextHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_IMAGE: {
                ((SendMsgImgHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_VOICE: {
                ((SendMsgVoiceHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_VIDEO: {
                ((SendMsgVideoHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_LOCATION: {
                ((SendMsgLocationHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_FILE: {
                ((SendMsgFileHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_LINK: {
                ((SendMsgLinkHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            //收到消息
            case MsgType.CHAT_ITEM_RECEIVER_TEXT: {
                ((AcceptMsgTextHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_IMAGE: {
                ((AcceptMsgImgHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_VOICE: {
                ((AcceptMsgVoiceHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_VIDEO: {
                ((AcceptMsgVideoHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_SATISFACTON: {
                ((AcceptMsgTxtImgHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_TEXT_ANSWER: {
                ((AcceptMsgTextAnswerHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_LINK: {
                ((AcceptMsgLinkHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_FILE: {
                ((AcceptMsgFileHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_NOTICE: {
                ((SystemNoticeHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_HISTORY_DEVIDER: {
                ((SystemHistoryNoticeHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_REBOOT: {
                ((AcceptMsgRebootHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIER_HOT_ISSUES: {
                ((AcceptMsgHotIssuesHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIER_INVITE: {
                ((AcceptMsgInviteHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIER_TRANSACTION: {
                ((AcceptMsgTransactionHolder) holder).setData(context, item, position, listener, imageLoader);
            }
            break;

            default:
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = null;
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {

            //发送的消息
            case MsgType.CHAT_ITEM_SEND_TEXT: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_send_msg_text, parent, false);
                holder = new SendMsgTextHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_IMAGE: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_send_msg_img, parent, false);
                holder = new SendMsgImgHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_VOICE: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_send_msg_voice, parent, false);
                holder = new SendMsgVoiceHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_VIDEO: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_send_msg_video, parent, false);
                holder = new SendMsgVideoHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_LOCATION: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_send_msg_location, parent, false);
                holder = new SendMsgLocationHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_FILE: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_send_msg_file, parent, false);
                holder = new SendMsgFileHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_SEND_LINK: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_send_msg_link, parent, false);
                holder = new SendMsgLinkHolder(convertView);
            }
            break;
            //收到消息
            case MsgType.CHAT_ITEM_RECEIVER_TEXT: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_text, parent, false);
                holder = new AcceptMsgTextHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_IMAGE: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_img, parent, false);
                holder = new AcceptMsgImgHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_VOICE: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_voice, parent, false);
                holder = new AcceptMsgVoiceHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_VIDEO: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_video, parent, false);
                holder = new AcceptMsgVideoHolder(convertView);
            }
            break;
            //文字，图片，评价
            case MsgType.CHAT_ITEM_RECEIVER_SATISFACTON: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_satifaction, parent, false);
                holder = new AcceptMsgTxtImgHolder(convertView);
            }
            break;
            //文字，图文问答
            case MsgType.CHAT_ITEM_RECEIVER_TEXT_ANSWER: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_text_answer, parent, false);
                holder = new AcceptMsgTextAnswerHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_LINK: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_link, parent, false);
                holder = new AcceptMsgLinkHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIVER_FILE: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_file, parent, false);
                holder = new AcceptMsgFileHolder(convertView);
            }
            break;
            //播报类型
            case MsgType.CHAT_ITEM_RECEIVER_NOTICE: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_system_notice, parent, false);
                holder = new SystemNoticeHolder(convertView);
            }
            break;
            //播报历史分隔类型
            case MsgType.CHAT_ITEM_HISTORY_DEVIDER: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_history_divider, parent, false);
                holder = new SystemHistoryNoticeHolder(convertView);
            }
            break;
            //邀评重启类型
            case MsgType.CHAT_ITEM_RECEIVER_REBOOT: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_reboot_msg_text, parent, false);
                holder = new AcceptMsgRebootHolder(convertView);
            }
            break;
            //热点问题推荐类型
            case MsgType.CHAT_ITEM_RECEIER_HOT_ISSUES: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_hotissues_msg_text, parent, false);
                holder = new AcceptMsgHotIssuesHolder(convertView);
            }
            break;
            //邀请文本类型
            case MsgType.CHAT_ITEM_RECEIER_INVITE: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_invite, parent, false);
                holder = new AcceptMsgInviteHolder(convertView);
            }
            break;
            case MsgType.CHAT_ITEM_RECEIER_TRANSACTION:{
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_transaction, parent, false);
                holder = new AcceptMsgTransactionHolder(convertView);
            }
            break;

            default: {
                convertView = inflater.inflate(R.layout.chat_recycle_item_accept_msg_text, parent, false);
                holder = new AcceptMsgTextHolder(convertView);
            }
            break;
        }
        return holder;
    }
}
