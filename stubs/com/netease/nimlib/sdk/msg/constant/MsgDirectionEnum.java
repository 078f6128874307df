// Replacement for the NIM SDK's message direction (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgDirectionEnum {
    Out, In
}
