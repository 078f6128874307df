// Replacement for the NIM SDK's session type (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P, Team, ChatRoom, System
}
