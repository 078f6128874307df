// Replacement for the NIM SDK's message type (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text, image, audio, avchat, tip, custom
}
