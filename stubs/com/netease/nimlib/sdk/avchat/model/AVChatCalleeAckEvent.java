// Stand-in for NIM AVChat's callee answer event (not served).
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

public class AVChatCalleeAckEvent {
    private final long chatId;
    private final AVChatEventType event;
    private final String extra;

    public AVChatCalleeAckEvent(long chatId, AVChatEventType event, String extra) {
        this.chatId = chatId;
        this.event = event;
        this.extra = extra;
    }

    public long getChatId() {
        return chatId;
    }

    public AVChatEventType getEvent() {
        return event;
    }

    public String getExtra() {
        return extra;
    }
}
