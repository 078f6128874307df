// Replacement for the NIM SDK's per-message config (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.model;

public class CustomMessageConfig {
    public boolean enableRoaming = true;
    public boolean enableUnreadCount = true;
}
