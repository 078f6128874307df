// Stand-in for NIM AVChat's network stats model; empty, no media flows (not served).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNetworkStats {
}
