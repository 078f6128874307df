// Stand-in for NIM AVChat's call type (not served).
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    AUDIO, VIDEO
}
