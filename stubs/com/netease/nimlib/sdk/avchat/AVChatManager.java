// Stand-in for NIM AVChat's call manager: keeps the call state, no RTC server or audio device (not served).
package com.netease.nimlib.sdk.avchat;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class AVChatManager {
    /** onFailed code while RTC is off (the app reads -1 as local audio failing to start). */
    static final int CODE_RTC_OFF = -1;
    /** onFailed code when no pending incoming call has the chat id. */
    static final int CODE_NO_CALL = 404;
    /** onFailed code while another call is on. */
    static final int CODE_BUSY = 409;

    private static AVChatManager instance = new AVChatManager();

    private final List<AVChatStateObserverLite> stateObservers = new ArrayList<>();
    private final List<Observer<AVChatCommonEvent>> hangUpObservers = new ArrayList<>();
    private final List<Observer<AVChatCalleeAckEvent>> ackObservers = new ArrayList<>();
    private final List<Observer<AVChatData>> incomingObservers = new ArrayList<>();
    private final List<String> sentCommands = new ArrayList<>();
    private final Set<Long> incomingCalls = new HashSet<>();
    private long activeChatId;
    private long lastChatId;
    private boolean rtcEnabled;
    private boolean speaker;
    private boolean microphoneMute;
    private AVChatParameters parameters;

    public static AVChatManager getInstance() {
        return instance;
    }

    static void reset() {
        instance = new AVChatManager();
    }

    public void enableRtc() {
        rtcEnabled = true;
    }

    public void disableRtc() {
        rtcEnabled = false;
    }

    /**
     * In this stub the parameters are stored but never read, while the SDK applies them to the
     * call.
     */
    public void setParameters(AVChatParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * In this stub this only sets a flag and no audio route changes, unlike the SDK.
     */
    public void setSpeaker(boolean on) {
        speaker = on;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    /**
     * In this stub this only sets a flag and the microphone is not muted, unlike the SDK.
     */
    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    /** The chat id of the call on (outgoing or accepted), 0 if none. */
    public long getActiveChatId() {
        return activeChatId;
    }

    /** Commands sent with sendControlCommand, oldest first, each "chatId:command". */
    public List<String> getSentCommands() {
        return Collections.unmodifiableList(new ArrayList<>(sentCommands));
    }

    /**
     * The type and the option's apnsContent are ignored, and with RTC on and no call active the
     * call succeeds at once under a locally counted id; the NIM SDK sends the call to the callee
     * instead.
     */
    public void call2(String account, AVChatType type, AVChatNotifyOption option, AVChatCallback<AVChatData> callback) {
        if (!rtcEnabled || activeChatId != 0) {
            fail(callback, rtcEnabled ? CODE_BUSY : CODE_RTC_OFF);
            return;
        }
        activeChatId = ++lastChatId;
        succeed(callback, new AVChatData(activeChatId, account, option == null ? null : option.extendMessage));
    }

    public void accept2(long chatId, AVChatCallback<Void> callback) {
        if (!rtcEnabled) {
            fail(callback, CODE_RTC_OFF);
        } else if (activeChatId != 0) {
            fail(callback, CODE_BUSY);
        } else if (!incomingCalls.remove(chatId)) {
            fail(callback, CODE_NO_CALL);
        } else {
            activeChatId = chatId;
            succeed(callback, null);
        }
    }

    public void hangUp2(long chatId, AVChatCallback<Void> callback) {
        endCall(chatId);
        succeed(callback, null);
    }

    /**
     * In this stub the command is only recorded and always succeeds, and it is never delivered to
     * the peer as the SDK would.
     */
    public void sendControlCommand(long chatId, byte command, AVChatCallback<Void> callback) {
        sentCommands.add(chatId + ":" + command);
        succeed(callback, null);
    }

    public void observeAVChatState(AVChatStateObserverLite observer, boolean register) {
        update(stateObservers, observer, register);
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        update(hangUpObservers, observer, register);
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        update(ackObservers, observer, register);
    }

    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        update(incomingObservers, observer, register);
    }

    long newIncomingCall(String account, String extra) {
        long chatId = ++lastChatId;
        incomingCalls.add(chatId);
        deliver(incomingObservers, new AVChatData(chatId, account, extra));
        return chatId;
    }

    void deliverAck(AVChatCalleeAckEvent event) {
        deliver(ackObservers, event);
    }

    void deliverHangUp(AVChatCommonEvent event) {
        deliver(hangUpObservers, event);
    }

    void deliverState(Consumer<AVChatStateObserverLite> call) {
        post(() -> new ArrayList<>(stateObservers).forEach(call));
    }

    void endCall(long chatId) {
        if (chatId == activeChatId) {
            activeChatId = 0;
        }
        incomingCalls.remove(chatId);
    }

    private static <T> void update(List<T> list, T observer, boolean register) {
        list.remove(observer);
        if (register) {
            list.add(observer);
        }
    }

    private static <T> void deliver(List<Observer<T>> list, T event) {
        post(() -> new ArrayList<>(list).forEach(o -> o.onEvent(event)));
    }

    private static <T> void succeed(AVChatCallback<T> callback, T value) {
        if (callback != null) {
            post(() -> callback.onSuccess(value));
        }
    }

    private static void fail(AVChatCallback<?> callback, int code) {
        if (callback != null) {
            post(() -> callback.onFailed(code));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
