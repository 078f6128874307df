// Stand-in for NIM AVChat's call state observer (not served).
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;
import java.util.Set;

public interface AVChatStateObserverLite {
    boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean isRecordFrame);

    void onFirstVideoFrameAvailable(String account);

    void onVideoFrameResolutionChanged(String account, int width, int height, int rotate);

    void onFirstVideoFrameRendered(String user);

    void onVideoFpsReported(String account, int fps);

    boolean onAudioFrameFilter(AVChatAudioFrame frame);

    void onAudioDeviceChanged(int device, Set<Integer> availables, boolean connected);

    void onConnectionTypeChanged(int netType);

    void onDeviceEvent(int code, String desc);

    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    void onProtocolIncompatible(int status);

    void onDisconnectServer(int status);

    void onNetworkQuality(String user, int quality, AVChatNetworkStats stats);

    void onLiveEvent(int broadcastEvent);

    void onLeaveChannel();

    void onSessionStats(AVChatSessionStats stats);

    void onUserLeave(String account, int event);

    void onUserJoined(String account);

    void onCallEstablished();

    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);
}
