/*
 * Bridges one-at-a-time audio calls of the NIM AVChat SDK to a Flutter event channel, tracking the
 * call in a small IDLE, CALLING and TALKING state machine. Construction registers SDK observers
 * for online status, call state, hang-ups, callee acknowledgements and incoming calls, plus a
 * phone observer. Their callbacks move the state and report to Flutter as JSON strings through
 * sendEvent. Outgoing calls start in startCall and incoming ones in incomingCallObserver, and both
 * play a bundled ringtone. Ending paths funnel into hangUp, which snapshots the chat id, clears
 * state through resetCall, emits onHangup and then asks the server to hang up.
 */
package art.shuoshuo.app.nim

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log

import com.google.gson.Gson

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.avchat.AVChatCallback
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite
import com.netease.nimlib.sdk.avchat.constant.AVChatAudioDevice
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent
import com.netease.nimlib.sdk.avchat.model.AVChatData
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption
import com.netease.nimlib.sdk.avchat.model.AVChatParameters
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.PluginRegistry

import java.util.Date

/**
 * Only NimAvChatFactory.create builds instances. The mutable fields below describe the single
 * current call, and resetCall puts them back to their defaults.
 */
class NimAvChatPlugin private constructor(private val registrar: PluginRegistry.Registrar, private val eventSink: EventChannel.EventSink) {

    private val tag = ""
    private var account = ""
    /**
     * Zero means the server has not assigned a chat id yet. hangUp and the hang-up and callee-ack
     * observers compare against this value.
     */
    private var chatId: Long = 0
    private var isCaller = false
    private var speakerOn = false
    private var micMuted = false
    private var talkStartTime = 0L
    /**
     * Set by onCallEstablished and cleared by the first onAudioDeviceChanged while talking, so at
     * most one device change is forwarded per established call.
     */
    private var routingPending = false
    /**
     * True only after startRingtone got as far as start(), so stopRingtone does nothing when
     * playback never began.
     */
    private var ringing = false
    private var callState = CallState.IDLE
    /**
     * Plays left before the ring gives up. ringCompletionListener decrements it, and only
     * stopRingtone restores it to 10.
     */
    private var ringRepeatCount = 10
    private var ringtonePlayer = MediaPlayer()
    /**
     * Its idle flag makes startCall and incoming calls refuse to proceed while the phone is not
     * idle.
     */
    private val phoneObserver = PhoneObserver.getInstance(registrar)

    enum class CallState {
        IDLE, CALLING, TALKING
    }

    /**
     * Passing true subscribes every observer and passing false unsubscribes them. The SDK
     * observers and the phone observer are switched together.
     */
    private fun registerObservers(register: Boolean) {
        Log.i(tag, "registerObserver")
        NIMClient.getService(AuthServiceObserver::class.java).observeOnlineStatus(onlineStatusObserver, register)
        AVChatManager.getInstance().observeAVChatState(avStateObserver, register)
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, register)
        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, register)
        AVChatManager.getInstance().observeIncomingCall(incomingCallObserver, register)
        phoneObserver.setListening(register)
    }

    /**
     * Wraps name and data in one map and serializes it with Gson, so the Flutter side receives a
     * JSON string rather than a structured map.
     */
    private fun sendEvent(name: String, data: Map<String, Any>) {
        val event = hashMapOf("type" to "", "name" to name, "data" to data)
        val json = Gson().toJson(event)
        Log.i(tag, json)
        eventSink.success(json)
    }

    /**
     * On API 23 and later it scans output devices and returns on the first Bluetooth A2DP or SCO
     * device or wired headphone or headset. Older versions fall back to the AudioManager flags.
     */
    private fun isHeadsetConnected(): Boolean {
        val am = registrar.context().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deviceList = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (device in deviceList) {
                Log.i(tag, "${device.productName} ${device.type}")
                if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true
                }
            }
        } else {
            if (am.isWiredHeadsetOn || am.isBluetoothA2dpOn || am.isBluetoothScoOn) {
                return true
            }
        }
        return false
    }

    /**
     * Resolves the bundled asset through the Flutter lookup key and builds a fresh MediaPlayer
     * each time. Any failure is only logged and leaves ringing false, so the call continues
     * without a ring.
     */
    private fun startRingtone() {
        try {
            val assets = registrar.context().assets
            val key = registrar.lookupKeyForAsset("sounds/ring.mp3", "")
            Log.i(tag, "key: $key")
            val afd = assets.openFd(key)
            // The previous player is released before being replaced, so a player from an earlier
            // call does not stay alive.
            ringtonePlayer.release()
            ringtonePlayer = MediaPlayer()
            ringtonePlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            ringtonePlayer.prepare()

            // The caller hears the ring through the earpiece and the callee through the speaker.
            // speakerOn mirrors the choice so that toggleSpeaker flips from the right value.
            if (isCaller) {
                speakerOn = false
                AVChatManager.getInstance().setSpeaker(false)
            } else {
                speakerOn = true
                AVChatManager.getInstance().setSpeaker(true)
            }
            ringtonePlayer.setOnCompletionListener(ringCompletionListener)
            ringtonePlayer.start()
            ringing = true
        } catch (e: Exception) {
            Log.i(tag, "soundPlay exception", e)
        }
    }

    /**
     * Also forces the speaker off, so talking starts on the earpiece. It also resets the repeat
     * count for the next ring.
     */
    private fun stopRingtone() {
        if (ringing) {
            speakerOn = false
            AVChatManager.getInstance().setSpeaker(false)
            ringtonePlayer.stop()
            ringtonePlayer.release()
            ringing = false
            ringRepeatCount = 10
        }
    }

    /**
     * The IDLE check makes this idempotent. A second hangUp for a call that is already reset
     * changes nothing and does not call disableRtc again. disableRtc pairs with the enableRtc call
     * in startCall or acceptCall.
     */
    private fun resetCall() {
        if (callState == CallState.IDLE) {
            return
        }

        stopRingtone()
        callState = CallState.IDLE
        isCaller = false
        account = ""
        chatId = 0
        speakerOn = false
        micMuted = false
        talkStartTime = 0
        routingPending = false
        AVChatManager.getInstance().disableRtc()
    }

    /**
     * The code goes to Flutter as the onHangup "code" field.
     */
    private enum class HangUpReason(val code: Int) {
        Finish(1),
        BreakOff(2),
        CalleeNoResponse(11),
        CalleeBusy(12),
        CalleeRejected(13),
        CallerCanceled(21),
        CallerCanceledBeforeCalling(22),
    }

    private fun hangUp(reason: HangUpReason, message: String) {
        Log.i(tag, "chatId: $chatId status: $callState hangUp: $reason $message")
        // Computed before resetCall zeroes talkStartTime and the state. For example, a start at
        // 10,000 ms and a current time of 75,500 ms give 65 seconds through integer division.
        val duration = if (callState == CallState.TALKING) ((Date().time - talkStartTime) / 1000) else 0L

        if (chatId == 0L && callState == CallState.IDLE) {
            return
        }

        // Snapshot taken because resetCall sets chatId back to 0 before the server hang-up below.
        val currChatId = chatId
        resetCall()
        sendEvent("onHangup", hashMapOf("code" to reason.code, "message" to message, "duration" to duration.toInt()))
        // A call that failed or ended before the server gave its chat id has nothing to hang up there.
        if (currChatId == 0L) {
            return
        }
        AVChatManager.getInstance().hangUp2(currChatId, object : AVChatCallback<Void> {
            override fun onSuccess(v: Void?) {
                Log.i(tag, "hangUp2 onSuccess")
            }

            override fun onFailed(code: Int) {
                Log.w(tag, "hangUp2 onFailed $code")
            }

            override fun onException(e: Throwable) {
                Log.w(tag, "hangUp2 onException", e)
            }
        })
    }

    /**
     * Returns false without side effects when a call is already active or the phone is not idle.
     * The state becomes CALLING right after call2 is issued, but chatId stays 0 until call2's
     * onSuccess. If call2 fails, hangUp runs with chatId 0: it resets state and emits onHangup,
     * but sends no server hang-up.
     */
    fun startCall(account: String, fromAccount: Map<String, Any>): Boolean {
        Log.i(tag, "accept")
        if (callState != CallState.IDLE || !phoneObserver.idle) {
            return false
        }

        this.account = account
        isCaller = true

        val notifyOption = AVChatNotifyOption()
        // The caller's profile map is nested under "account" and sent as the notification's
        // extendMessage. The same JSON is also handed to Flutter in onCalling.
        val json = Gson().toJson(hashMapOf("account" to fromAccount))
        notifyOption.extendMessage = json
        notifyOption.apnsContent = ""
        AVChatManager.getInstance().enableRtc()
        val config = AVChatParameters()
        // Enables the proximity and high-quality audio flags; acceptCall applies the same pair.
        config.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, true)
        config.setBoolean(AVChatParameters.KEY_AUDIO_HIGH_QUALITY, true)
        AVChatManager.getInstance().setParameters(config)
        AVChatManager.getInstance().call2(account, AVChatType.AUDIO, notifyOption, object : AVChatCallback<AVChatData> {
            override fun onSuccess(data: AVChatData?) {
                Log.i(tag, "call2 onSuccess chatId: ${data?.chatId}")
                chatId = data?.chatId ?: 0
            }

            override fun onFailed(code: Int) {
                Log.w(tag, "call2 onFailed $code")
                hangUp(HangUpReason.CallerCanceledBeforeCalling, "通话建立前取消")
            }

            override fun onException(e: Throwable) {
                Log.e(tag, "call2 onException", e)
                hangUp(HangUpReason.CallerCanceledBeforeCalling, "通话建立前取消")
            }
        })
        callState = CallState.CALLING
        startRingtone()
        sendEvent("onCalling", hashMapOf("data" to json))
        return true
    }

    /**
     * Sends control command value 9 for the given chat with no callback. Incoming calls that
     * arrive while busy use it.
     */
    private fun sendBusyCommand(chatId: Long) {
        val busyCommand: Byte = 9
        AVChatManager.getInstance().sendControlCommand(chatId, busyCommand, null)
    }

    /**
     * Relies on the chatId stored by incomingCallObserver. It does not change callState; TALKING
     * comes later from onCallEstablished. A failure ends the call as CalleeRejected, and code -1
     * adds a message for Flutter.
     */
    fun acceptCall() {
        Log.i(tag, "accept")
        isCaller = false
        AVChatManager.getInstance().enableRtc()
        val config = AVChatParameters()
        config.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, true)
        config.setBoolean(AVChatParameters.KEY_AUDIO_HIGH_QUALITY, true)
        AVChatManager.getInstance().setParameters(config)
        AVChatManager.getInstance().accept2(chatId, object : AVChatCallback<Void> {
            override fun onSuccess(data: Void?) {
                Log.i(tag, "accept2 success")
                stopRingtone()
            }

            override fun onFailed(code: Int) {
                Log.w(tag, "accept2 onFailed $code")
                val extra = if (code == -1) "本地音频通话启动失败, 请稍候重试" else ""
                hangUp(HangUpReason.CalleeRejected, extra)
            }

            override fun onException(e: Throwable) {
                Log.e(tag, "call2 onException", e)
                hangUp(HangUpReason.CalleeRejected, "")
            }
        })
    }

    /**
     * Chooses the reason from state and role. Talking ends as Finish. While calling, the caller
     * cancels and the callee rejects.
     */
    fun hangUpByUser() {
        Log.i(tag, "manualHangup")
        when (callState) {
            CallState.TALKING -> hangUp(HangUpReason.Finish, "")
            CallState.CALLING -> {
                if (isCaller) {
                    hangUp(HangUpReason.CallerCanceled, "")
                } else {
                    hangUp(HangUpReason.CalleeRejected, "被叫方拒绝呼叫")
                }
            }
            CallState.IDLE -> Log.w(tag, "通话空闲时发生了挂断")
        }
    }

    /**
     * Flips the local flag and pushes it to the SDK. It always returns true.
     */
    fun toggleSpeaker(): Boolean {
        Log.i(tag, "switchSpeaker $speakerOn")
        speakerOn = !speakerOn
        AVChatManager.getInstance().setSpeaker(speakerOn)
        return true
    }

    /**
     * The SDK is updated before micMuted is stored, so the flag follows the value that was
     * requested.
     */
    fun toggleMicrophone(): Boolean {
        val mute = !micMuted
        AVChatManager.getInstance().setMicrophoneMute(mute)
        micMuted = mute
        return true
    }

    companion object NimAvChatFactory {
        fun create(registrar: PluginRegistry.Registrar, events: EventChannel.EventSink): NimAvChatPlugin {
            return NimAvChatPlugin(registrar, events)
        }
    }

    /**
     * Only statuses where the SDK will not log in again end the call, as BreakOff. While idle with
     * no chat id, hangUp returns at once.
     */
    private val onlineStatusObserver = object : Observer<StatusCode> {
        override fun onEvent(code: StatusCode?) {
            if (code == null) {
                return
            }
            if (code.wontAutoLogin()) {
                Log.i(tag, "onUserDisconnect")
                hangUp(HangUpReason.BreakOff, "异常中断: 账户登出")
            }
        }
    }

    /**
     * Only audio device changes, channel leave, user leave and call establishment affect the call.
     * The other callbacks are empty or only log, and both frame filters return true.
     */
    private val avStateObserver = object : AVChatStateObserverLite {
        override fun onVideoFrameFilter(frame: AVChatVideoFrame?, isRecordFrame: Boolean): Boolean {
            return true
        }

        override fun onFirstVideoFrameAvailable(account: String?) {
        }

        override fun onVideoFrameResolutionChanged(account: String?, width: Int, height: Int, rotate: Int) {
        }

        override fun onFirstVideoFrameRendered(user: String?) {
        }

        override fun onVideoFpsReported(account: String?, fps: Int) {
        }

        override fun onAudioFrameFilter(frame: AVChatAudioFrame?): Boolean {
            return true
        }

        override fun onAudioDeviceChanged(device: Int, availables: MutableSet<Int>?, connected: Boolean) {
            Log.i(tag, "onAudioDeviceChanged device: $device $connected")
            if (callState != CallState.TALKING || !routingPending) {
                return
            }
            routingPending = false
            // Reports headphones only when the event is a connection and the device is a wired or
            // Bluetooth headset. A disconnect always gives false.
            val headphonesConnected = connected && arrayOf(AVChatAudioDevice.WIRED_HEADSET, AVChatAudioDevice.BLUETOOTH_HEADSET).indexOf(device) > -1
            sendEvent("onAudioDeviceChanged", hashMapOf("headphonesConnected" to headphonesConnected, "speakerConnected" to speakerOn))
        }

        override fun onConnectionTypeChanged(netType: Int) {
            Log.i(tag, "onConnectionTypeChanged $netType")
        }

        override fun onDeviceEvent(code: Int, desc: String?) {
        }

        override fun onJoinedChannel(code: Int, audioFile: String?, videoFile: String?, elapsed: Int) {
        }

        override fun onProtocolIncompatible(status: Int) {
        }

        override fun onDisconnectServer(status: Int) {
        }

        override fun onNetworkQuality(user: String?, quality: Int, stats: AVChatNetworkStats?) {
        }

        override fun onLiveEvent(broadcastEvent: Int) {
        }

        override fun onLeaveChannel() {
            Log.i(tag, "onLeaveChannel")
            hangUp(HangUpReason.Finish, "")
        }

        override fun onSessionStats(stats: AVChatSessionStats?) {
        }

        // Event 0 counts as a normal leave. Any other value ends the call as a break-off.
        override fun onUserLeave(account: String?, event: Int) {
            Log.i(tag, "onUserLeave $account $event")
            if (event != 0) {
                hangUp(HangUpReason.BreakOff, "异常中断: 对方断线")
            } else {
                hangUp(HangUpReason.Finish, "")
            }
        }

        override fun onUserJoined(account: String?) {
        }

        // Moves to TALKING, starts the duration clock used by hangUp and arms routingPending. It
        // then reports the current headset state along with speakerOn.
        override fun onCallEstablished() {
            Log.i(tag, "onCallEstablished")
            routingPending = true
            talkStartTime = Date().time
            callState = CallState.TALKING
            val headphonesConnected = isHeadsetConnected()
            sendEvent("onCallEstablished", hashMapOf("chatId" to chatId, "headphonesConnected" to headphonesConnected, "speakerConnected" to speakerOn))
        }

        override fun onReportSpeaker(speakers: MutableMap<String, Int>?, mixedEnergy: Int) {
        }
    }

    /**
     * Ignores acks for any other chat id, including acks that arrive before call2 has returned an
     * id. Agreement only stops the ring; TALKING waits for onCallEstablished.
     */
    private val calleeAckObserver = object : Observer<AVChatCalleeAckEvent> {
        override fun onEvent(data: AVChatCalleeAckEvent?) {
            if (data == null) {
                return
            }

            Log.i(tag, "$chatId -> ${data.chatId} ${data.event} ${data.extra}")
            if (chatId != data.chatId) {
                return
            }

            when (data.event) {
                AVChatEventType.CALLEE_ACK_BUSY -> hangUp(HangUpReason.CalleeBusy, "")
                AVChatEventType.CALLEE_ACK_AGREE -> stopRingtone()
                AVChatEventType.CALLEE_ACK_REJECT -> hangUp(HangUpReason.CalleeRejected, "被叫方拒绝呼叫")
                else -> Log.i(tag, "onCalleeAck type ${data.event}")
            }
        }
    }

    /**
     * A remote hang-up during CALLING counts as a rejection for the caller and as a cancel for the
     * callee. Events for other chat ids are dropped.
     */
    private val hangUpObserver = object : Observer<AVChatCommonEvent> {
        override fun onEvent(data: AVChatCommonEvent?) {
            Log.i(tag, "hangup")
            if (data == null) {
                return
            }
            if (chatId != data.chatId) {
                return
            }
            when (callState) {
                CallState.IDLE -> Log.w(tag, "通话空闲时收到对方挂断")
                CallState.CALLING -> {
                    if (isCaller) {
                        hangUp(HangUpReason.CalleeRejected, "被叫方拒绝呼叫")
                    } else {
                        hangUp(HangUpReason.CallerCanceled, "")
                    }
                }
                CallState.TALKING -> hangUp(HangUpReason.Finish, "")
            }
        }
    }

    /**
     * A call is taken only when this instance is idle and the phone is idle. Otherwise it answers
     * with sendBusyCommand and leaves the current call's state untouched. The caller's extra
     * string is passed to Flutter unparsed.
     */
    private val incomingCallObserver = object : Observer<AVChatData> {
        override fun onEvent(data: AVChatData?) {
            Log.i(tag, "onIncomingCall ${data?.extra} ${data?.account} ${data?.chatId}")
            if (data == null) {
                return
            }
            if (callState == CallState.IDLE && phoneObserver.idle) {
                chatId = data.chatId
                isCaller = false
                callState = CallState.CALLING
                account = data.account
                startRingtone()
                sendEvent("onIncomingCall", hashMapOf("data" to data.extra))
            } else {
                Log.i(tag, "call is busy")
                sendBusyCommand(data.chatId)
            }
        }
    }

    /**
     * With the count at 10 the file plays 10 times. After each play the count drops, and playback
     * restarts while it stays above 0. After the tenth play it reaches 0. The caller then hangs up
     * as CalleeNoResponse, while the callee's ring simply stops replaying.
     */
    private val ringCompletionListener = object : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mp: MediaPlayer) {
            Log.i(tag, "mediaPlayerOnCompletionObserver $ringRepeatCount")
            ringRepeatCount -= 1
            if (ringRepeatCount > 0) {
                mp.start()
            } else {
                if (isCaller) {
                    hangUp(HangUpReason.CalleeNoResponse, "被叫方长时间无应答")
                }
            }
        }
    }

    // Runs after all observer properties above have been initialized.
    init {
        Log.i(tag, "init")
        registerObservers(true)
    }
}
