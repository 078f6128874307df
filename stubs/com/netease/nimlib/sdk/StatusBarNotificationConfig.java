// Stand-in for the NIM SDK's status bar notification config (the SDK's version used here is not served).
package com.netease.nimlib.sdk;

public class StatusBarNotificationConfig {
    public boolean showBadge;
}
