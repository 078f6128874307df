// Replacement for the NIM SDK's revoke notification (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.model;

public class RevokeMsgNotification {
    private final IMMessage message;
    private final String revokeAccount;

    public RevokeMsgNotification(IMMessage message, String revokeAccount) {
        this.message = message;
        this.revokeAccount = revokeAccount;
    }

    public IMMessage getMessage() {
        return message;
    }

    public String getRevokeAccount() {
        return revokeAccount;
    }

    /** No custom info is attached to revokes here. */
    public String getCustomInfo() {
        return null;
    }
}
