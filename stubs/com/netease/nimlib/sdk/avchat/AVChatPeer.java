// Peer side of the AVChat stand-in: what the other party and the device do, for the example and tests.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;

import java.util.Set;

public final class AVChatPeer {
    private AVChatPeer() {
    }

    /** account calls with extra; returns the new chat id, now a pending incoming call. */
    public static long incomingCall(String account, String extra) {
        return AVChatManager.getInstance().newIncomingCall(account, extra);
    }

    /** The callee answers chatId (CALLEE_ACK_AGREE, _REJECT or _BUSY); reject and busy end the call. */
    public static void calleeAck(long chatId, AVChatEventType event, String extra) {
        AVChatManager manager = AVChatManager.getInstance();
        if (event != AVChatEventType.CALLEE_ACK_AGREE) {
            manager.endCall(chatId);
        }
        manager.deliverAck(new AVChatCalleeAckEvent(chatId, event, extra));
    }

    /** The call is set up: state observers get onCallEstablished. */
    public static void callEstablished() {
        AVChatManager.getInstance().deliverState(AVChatStateObserverLite::onCallEstablished);
    }

    /** The peer hangs up chatId: hang-up observers get an AVChatCommonEvent. */
    public static void hangUp(long chatId) {
        AVChatManager.getInstance().endCall(chatId);
        AVChatManager.getInstance().deliverHangUp(new AVChatCommonEvent(chatId));
    }

    /** The peer leaves the active call: onUserLeave(account, event), event 0 normal, non-zero dropped. */
    public static void userLeave(String account, int event) {
        AVChatManager manager = AVChatManager.getInstance();
        manager.endCall(manager.getActiveChatId());
        manager.deliverState(o -> o.onUserLeave(account, event));
    }

    /** The active call's channel is left: state observers get onLeaveChannel. */
    public static void leaveChannel() {
        AVChatManager manager = AVChatManager.getInstance();
        manager.endCall(manager.getActiveChatId());
        manager.deliverState(AVChatStateObserverLite::onLeaveChannel);
    }

    /** The audio device changes (AVChatAudioDevice codes): onAudioDeviceChanged(device, availables, connected). */
    public static void audioDeviceChanged(int device, Set<Integer> availables, boolean connected) {
        AVChatManager.getInstance().deliverState(o -> o.onAudioDeviceChanged(device, availables, connected));
    }

    /** Forgets all call state, observers and sent commands. */
    public static void reset() {
        AVChatManager.reset();
    }
}
