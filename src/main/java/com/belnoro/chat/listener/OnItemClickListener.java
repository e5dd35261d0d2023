/*
 * Collects the row actions the chat screen handles, among them selection, long press, links, media
 * playback, video calls, ratings and retry after failure; most calls carry the message and its
 * list position, so the screen can update that row.
 */
package com.belnoro.chat.listener;

import android.view.View;
import android.widget.ImageView;

import com.belnoro.sdk.entiy.ChatMessage;

/** What a chat row hands to the chat screen. */
public interface OnItemClickListener {
    void onSelect(ChatMessage message, boolean selected, int position);

    void onLongClick(ChatMessage message, View v, int pos);

    void onDocPreviewClick(ChatMessage message);

    void onHotIssuesHandle(String url);

    void onImageClick(View view, int position, ChatMessage message);

    /**
     * The call arrives as two strings rather than as a message object.
     */
    void onAcceptVideoCall(String video, String videoType);

    void onRejectVideoCall(ChatMessage message);

    void onWeblinkClick(int pos, ChatMessage msg);

    void onRebootEvl(ChatMessage chatMessage, boolean isHelpful, int position);

    void onMoreAnswerClick(String content);

    void onlineTrade(ChatMessage message, String homePath);

    void onSubmitSatisfaction(ChatMessage message, int level, int position);

    void onVideoReload(int pos, ChatMessage msg);

    void onVideoClick(int position, ChatMessage msg);

    void onUnknowVideoPlay(String path);

    void onPlayClick(ImageView ivPlay, ChatMessage message);

    void onFailClick(int pos, ChatMessage msg);

    void onLocationClick(int pos, ChatMessage msg);
}
