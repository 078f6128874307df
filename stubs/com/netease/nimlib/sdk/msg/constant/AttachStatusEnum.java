// Replacement for the NIM SDK's attachment transfer status (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.constant;

public enum AttachStatusEnum {
    def, transferring, transferred, fail
}
