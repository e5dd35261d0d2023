package com.belnoro.chat.listener;

import com.belnoro.sdk.entiy.ChatMessage;

/** The chat screen as the message composers call it. */
public interface IChatMessage {
    void chatMessage(ChatMessage message);
}
