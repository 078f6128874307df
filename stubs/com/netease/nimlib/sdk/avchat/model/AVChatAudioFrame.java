// Stand-in for NIM AVChat's audio frame model; empty, no media flows (not served).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatAudioFrame {
}
