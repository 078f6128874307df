/*
 * Drives voice recording and playback through the NIM channel and checks the events they send,
 * using the two-second media and the proximity sensor that Phone prepares. Time passes with
 * pass(), which moves both the looper and the wall clock, so progress ticks, the automatic stop
 * and the end of playback all happen inside the test.
 */
package art.shuoshuo.app

import android.hardware.Sensor
import android.hardware.SensorManager
import com.netease.nimlib.sdk.NimCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NimAudioTest {
    /**
     * Starts a recording limited to the given number of seconds.
     */
    private fun record(phone: Phone, seconds: Int) = phone.nim("audioRecordStart", "duration" to seconds)

    /**
     * msgId is required, and the playback events echo it as messageId.
     */
    private fun play(phone: Phone) = phone.nim("audioPlayerStart", "path" to "/sdcard/voice.aac", "msgId" to "m1")

    @Test
    fun recordingBeginsReportsProgressAndCompletesOrIsCanceled() {
        val phone = signedIn()
        record(phone, 5)
        phone.pass(1000)
        phone.nim("audioRecordStop")
        // drop(2) skips the two events that starting and signing in leave.
        assertEquals(listOf("onRecordBegan", "onRecordProcess"), phone.eventNames().drop(2).take(2))
        assertTrue(phone.eventData("onRecordProcess").size >= 5)
        assertTrue((phone.eventData("onRecordCompleted").single()["filePath"] as String).contains("/nim/"))
        record(phone, 5)
        phone.nim("audioRecordCancel")
        assertEquals(listOf(mapOf("source" to "user")), phone.eventData("onRecordCanceled"))
    }

    @Test
    fun recordingStopsItselfAtItsDuration() {
        val phone = signedIn()
        record(phone, 2)
        // 2.5 s covers the 2 s limit, so the recording ends without a stop call.
        phone.pass(2500)
        assertEquals(1, phone.eventData("onRecordCompleted").size)
        // Stopped by the tick within 880 ms of the 3 s the recorder was given.
        assertEquals(2200.0, phone.eventData("onRecordProcess").last()["curPosition"])
    }

    @Test
    fun playbackBeginsReportsProgressAndCompletesOrIsCanceled() {
        val phone = signedIn()
        // Without msgId the app answers with the Missing Params error.
        assertEquals(Phone.Reply("error", "Missing Params"), phone.call("nim", "audioPlayerStart", mapOf("path" to "/sdcard/voice.aac")))
        play(phone)
        // This is longer than the 2000 ms media, so playback completes.
        phone.pass(2500)
        assertEquals(listOf("onPlayBegan", "onPlayProcess"), phone.eventNames().drop(2).take(2))
        assertEquals(mapOf("messageId" to "m1"), phone.eventData("onPlayCompleted").single())
        play(phone)
        phone.nim("audioPlayerStop")
        assertEquals(1, phone.eventData("onPlayCanceled").size)
        val id = NimCloud.sendText("bob", "alice", "listen").uuid
        phone.idle()
        // Marks bob's message as played, and the history then reports it as read.
        assertEquals(true, phone.nim("setAudioPlayed", "peer" to "bob", "peerType" to "P2P", "messageId" to id).map("data")["ok"])
        assertEquals("read", phone.history("bob", "count" to "10").single()["status"])
    }

    @Test
    fun proximityMovesTheSpeakerToTheEarpieceUnlessAHeadsetOrTheEarpieceIsChosen() {
        val phone = signedIn()
        play(phone)
        // Near while playing makes the message begin again on the earpiece, which gives the second
        // onPlayBegan.
        phone.run("phone proximity near")
        assertEquals(2, phone.eventData("onPlayBegan").size)
        phone.run("phone headset 1")
        assertEquals(mapOf("connected" to true), phone.eventData("onHeadsetStatus").single())
        // With a headset in, far does not begin the message again.
        phone.run("phone proximity far")
        assertEquals(2, phone.eventData("onPlayBegan").size)
        phone.nim("setAudioPlayerOutputMode", "audioOutput" to "receiver")
        phone.run("phone headset 0")
        play(phone)
        // With the receiver chosen, near begins nothing new: the three begins are the two from
        // before and this play.
        phone.run("phone proximity near")
        assertEquals(3, phone.eventData("onPlayBegan").size)
    }

    @Test
    fun theNextMessageStartsOnTheSpeakerFromItsBeginningAndMovesToTheEarpieceAgain() {
        val phone = signedIn()
        play(phone)
        phone.run("phone proximity near")
        phone.pass(2500)
        play(phone)
        phone.run("phone proximity near")
        phone.pass(1000)
        // Two plays and two near readings give four begins; after the second restart only 1000 ms
        // of the 2000 ms have passed, so it has not completed.
        assertEquals(4, phone.eventData("onPlayBegan").size)
        assertEquals(1, phone.eventData("onPlayCompleted").size)
    }

    @Test
    fun aPhoneWithoutAProximitySensorPlays() {
        // The sensor is removed before launch, so the app starts on a phone without one.
        val phone = signedIn(before = {
            val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
            shadowOf(sensorManager).removeSensor(sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY))
        })
        play(phone)
        assertEquals(1, phone.eventData("onPlayBegan").size)
    }
}
