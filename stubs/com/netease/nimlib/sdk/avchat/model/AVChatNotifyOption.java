// Stand-in for NIM AVChat's call notification options (not served).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
    public String extendMessage;
    public String apnsContent;
}
