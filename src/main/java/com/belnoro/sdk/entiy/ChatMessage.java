/*
 * A plain data holder for one chat message. Every field is public, so code can read and write each
 * one directly, and getters and setters exist for only some of them. Nothing is checked or
 * converted: a field never set holds null, zero or false.
 */
package com.belnoro.sdk.entiy;

/** One chat message as the socket frames, the history and the chat list carry it (fastjson bean). */
public class ChatMessage {
    public String MsgId;
    public String MsgType;
    public String Content;
    public long CreateTime;
    public String ToUserName;
    public String FromUserName;
    public String nickName;
    public String EnableVideo;
    public String TenantId;
    public String SessionId;
    public String ChannelType;
    public String Source;
    public String label;
    public long VoiceTime;
    /**
     * The field is an int; ChatConstant also keeps a static int of the same name.
     */
    public int genderMap;
    public int type;
    public int msgState;
    public int readStatus;
    public int voicePlayState;
    public int packUpStatus;
    public int evaluateStauts;
    /**
     * These boolean flags, from isHandleInvite to isevaluate, start as false on a new instance.
     */
    public boolean isHandleInvite;
    public boolean isCheck;
    public boolean isDelete;
    public boolean isShowTime;
    public boolean isShowSystemMessage;
    public boolean isevaluate;
    public String conversationId;
    public String userdata;
    public String relateQues;
    public String silentRole;
    public String reason;
    public String virus;
    public String latitude;
    public String longitude;

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getMsgId() {
        return MsgId;
    }

    public void setMsgId(String msgId) {
        MsgId = msgId;
    }

    public String getMsgType() {
        return MsgType;
    }

    public void setMsgType(String msgType) {
        MsgType = msgType;
    }

    public int getMsgState() {
        return msgState;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(long createTime) {
        CreateTime = createTime;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getVoiceTime() {
        return VoiceTime;
    }

    public void setVoiceTime(long voiceTime) {
        VoiceTime = voiceTime;
    }

    public String getFromUserName() {
        return FromUserName;
    }

    public void setFromUserName(String fromUserName) {
        FromUserName = fromUserName;
    }

    public String getToUserName() {
        return ToUserName;
    }

    public void setToUserName(String toUserName) {
        ToUserName = toUserName;
    }

    /**
     * The three boolean getters have no matching setters, so those flags are written through the
     * public fields.
     */
    public boolean isCheck() {
        return isCheck;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public boolean isShowTime() {
        return isShowTime;
    }
}
