// Stand-in for NIM AVChat's audio device codes, as passed to onAudioDeviceChanged (not served).
package com.netease.nimlib.sdk.avchat.constant;

public final class AVChatAudioDevice {
    public static final int SPEAKER_PHONE = 0;
    public static final int WIRED_HEADSET = 1;
    public static final int EARPIECE = 2;
    public static final int BLUETOOTH_HEADSET = 3;

    private AVChatAudioDevice() {
    }
}
