// Replacement for the NIM SDK's message status (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    draft, sending, success, fail, read, unread
}
