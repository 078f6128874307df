// Stand-in for NIM AVChat's video frame model; empty, no media flows (not served).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoFrame {
}
