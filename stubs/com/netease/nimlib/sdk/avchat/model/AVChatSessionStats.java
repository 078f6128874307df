// Stand-in for NIM AVChat's session stats model; empty, no media flows (not served).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatSessionStats {
}
