/*
 * Plays both ends of audio calls. The app is driven through the rtc methods on the NIM channel,
 * AVChatPeer acts as the other user, and AVChatManager's state is read back. Each peer action is
 * followed by idling so its events reach the recorded list. Hang-up reasons are checked through
 * the codes of the onHangup events, which are decoded as Doubles.
 */
package art.shuoshuo.app

import android.os.Looper
import com.netease.nimlib.sdk.NimCloud
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.AVChatPeer
import com.netease.nimlib.sdk.avchat.constant.AVChatAudioDevice
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NimCallTest {
    private val rtc get() = AVChatManager.getInstance()

    /**
     * The data.ok field of the rtcCall reply: true when the call was placed, false when it was
     * refused.
     */
    private fun call(phone: Phone) = phone.nim("rtcCall", "userId" to "bob", "fromAccountId" to "alice").map("data")["ok"]

    /**
     * The callee answers the active chat, and idling delivers the events that follow.
     */
    private fun ack(phone: Phone, event: AVChatEventType) {
        AVChatPeer.calleeAck(rtc.activeChatId, event, "")
        phone.idle()
    }

    private fun hangupCodes(phone: Phone) = phone.eventData("onHangup").map { it["code"] }

    /**
     * Returns a phone where alice's call to bob was agreed to and is established.
     */
    private fun talking(): Phone {
        val phone = signedIn()
        call(phone)
        ack(phone, AVChatEventType.CALLEE_ACK_AGREE)
        phone.run("established")
        return phone
    }

    @Test
    fun outgoingCallIsBusyRejectedOrAgreedAndEstablished() {
        val phone = signedIn()
        assertEquals(true, call(phone))
        assertTrue(phone.eventData("onCalling").single()["data"].toString().contains("\"alice\""))
        ack(phone, AVChatEventType.CALLEE_ACK_BUSY)
        call(phone)
        ack(phone, AVChatEventType.CALLEE_ACK_REJECT)
        // Busy ends the first call with 12 and reject ends the second with 13.
        assertEquals(listOf(12.0, 13.0), hangupCodes(phone))
        call(phone)
        ack(phone, AVChatEventType.CALLEE_ACK_AGREE)
        phone.run("established")
        // Gson decodes the chat id as a Double, so the Long is converted before comparing.
        assertEquals(rtc.activeChatId.toDouble(), phone.eventData("onCallEstablished").single()["chatId"])
    }

    @Test
    fun unansweredCallHangsUpAfterTenRings() {
        val phone = signedIn()
        call(phone)
        // idleFor moves only the looper clock. Nothing hangs up by 19 s, and by 21 s the call ends
        // with code 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(emptyList<Any>(), hangupCodes(phone))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(11.0), hangupCodes(phone))
    }

    @Test
    fun callFailingBeforeItHasAChatIdIsHungUpAndTheNextOneGoesOut() {
        val phone = signedIn()
        // A call placed on the rtc manager directly is already under way when the app calls; the
        // app's call answers true and then hangs up with 22.
        rtc.enableRtc()
        rtc.call2("carol", AVChatType.AUDIO, null, null)
        assertEquals(true, call(phone))
        assertEquals(listOf(22.0), hangupCodes(phone))
        // Once that call is hung up, the app's next call goes out.
        rtc.hangUp2(rtc.activeChatId, null)
        assertEquals(true, call(phone))
    }

    @Test
    fun callRefusedWhileBusyOnAPhoneCallOrBeforeFlutterListens() {
        val phone = signedIn()
        call(phone)
        // A second call while the first is still ringing is refused.
        assertEquals(false, call(phone))
        phone.nim("rtcHangup")
        // An off-hook phone call also makes the app refuse calls.
        phone.run("phone call offhook")
        assertEquals(false, call(phone))
        // A new Phone resets NimCloud, so alice's account is made again, and this app is launched
        // without listening on the event channel.
        val quiet = Phone()
        NimCloud.createAccount("alice", "secret", "Alice", "", "", "")
        quiet.launch(listen = false)
        assertEquals(false, call(quiet))
    }

    @Test
    fun incomingCallAcceptedAndASecondOneGetsTheBusyCommand() {
        val phone = signedIn()
        // The incoming call's text reaches Flutter unchanged as the event's data.
        val chatId = AVChatPeer.incomingCall("bob", "{\"from\":\"bob\"}")
        phone.idle()
        assertEquals(listOf(mapOf("data" to "{\"from\":\"bob\"}")), phone.eventData("onIncomingCall"))
        assertEquals(true, phone.nim("rtcAccept").map("data")["ok"])
        phone.run("established")
        assertEquals(chatId.toDouble(), phone.eventData("onCallEstablished").single()["chatId"])
        // A second call during a live one makes the app send one command, recorded as the chat id
        // and the command.
        val second = AVChatPeer.incomingCall("carol", "{}")
        phone.idle()
        assertEquals(listOf("$second:9"), rtc.sentCommands)
    }

    @Test
    fun muteSpeakerAndTheFirstAudioDeviceReport() {
        val phone = talking()
        phone.nim("rtcSwitchMute")
        phone.nim("rtcSwitchSpeaker")
        assertEquals(listOf(true, true), listOf(rtc.isMicrophoneMute, rtc.isSpeaker))
        // Only the first device change is reported; the earpiece change after it adds no second
        // event.
        AVChatPeer.audioDeviceChanged(AVChatAudioDevice.BLUETOOTH_HEADSET, mutableSetOf(AVChatAudioDevice.BLUETOOTH_HEADSET), true)
        AVChatPeer.audioDeviceChanged(AVChatAudioDevice.EARPIECE, mutableSetOf(AVChatAudioDevice.EARPIECE), true)
        phone.idle()
        assertEquals(listOf(mapOf("headphonesConnected" to true, "speakerConnected" to true)), phone.eventData("onAudioDeviceChanged"))
    }

    @Test
    fun hangUpByTheUserWithCodeAndDuration() {
        val phone = talking()
        // 1100 ms of talk reports a duration of 1.
        phone.pass(1100)
        phone.nim("rtcHangup")
        assertEquals(mapOf("code" to 1.0, "message" to "", "duration" to 1.0), phone.eventData("onHangup").single())
        // Hanging up an outgoing call that is still ringing gives 21, and hanging up an unanswered
        // incoming call gives 13.
        call(phone)
        phone.idle()
        phone.nim("rtcHangup")
        AVChatPeer.incomingCall("bob", "{}")
        phone.idle()
        phone.nim("rtcHangup")
        assertEquals(listOf(1.0, 21.0, 13.0), hangupCodes(phone))
    }

    @Test
    fun hangUpByThePeerByLeavingAndByBeingLoggedOut() {
        val phone = talking()
        // The peer hanging up gives 1, the peer leaving gives 2, and being kicked out also gives
        // 2.
        AVChatPeer.hangUp(rtc.activeChatId)
        phone.idle()
        AVChatPeer.incomingCall("bob", "{}")
        phone.idle()
        phone.nim("rtcAccept")
        phone.run("established")
        phone.run("leave bob 1")
        AVChatPeer.incomingCall("bob", "{}")
        phone.idle()
        phone.nim("rtcAccept")
        phone.run("kickout")
        assertEquals(listOf(1.0, 2.0, 2.0), hangupCodes(phone))
    }
}
