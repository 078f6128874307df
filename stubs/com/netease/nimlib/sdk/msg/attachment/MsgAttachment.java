// Replacement for the NIM SDK's message attachment (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachment {
    String toJson(boolean send);
}
