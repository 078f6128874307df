/*
 * Acts as both the device and the Dart side of the app under Robolectric. The constructor resets
 * the NIM and call singletons and installs a proximity sensor, media timing and a badge-showing
 * launcher. launch() starts the Flutter activity, and call(), listen() and run() then drive it
 * through the method and event channels. Every call and script line ends by idling the main
 * looper, so whatever the app posts there is delivered before the next step. Replies and events
 * are kept as text, and the last message id, peer message id and recording path are remembered for
 * the script placeholders.
 */
package art.shuoshuo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.telephony.TelephonyManager
import art.shuoshuo.app.nim.PhoneObserver
import art.shuoshuo.app.nim.PushExpansion
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.netease.nimlib.sdk.NimCloud
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.AVChatPeer
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The phone and the Flutter side, for the start (AppExample) under Robolectric: it prepares the device
 * as a phone would, launches the app and plays what Dart would send on the channels.
 */
class Phone(private val echo: Boolean = false) {
    /**
     * The Application Robolectric created from the manifest; AppStartTest checks its type.
     */
    val app: android.app.Application = RuntimeEnvironment.getApplication()
    /**
     * Every event the app sent on the NIM event channel, as its toString text in arrival order;
     * the test helpers decode each one with json().
     */
    val events = mutableListOf<String>()
    /**
     * The count from the last badge broadcast, or -1 until one arrives or when a broadcast carries
     * no badge_count.
     */
    var badge = -1
        private set
    /**
     * A getter, so every use asks AVChatManager for its current instance instead of holding one.
     */
    private val rtc get() = AVChatManager.getInstance()
    /**
     * Set only by launch(), so calling listen() or call() before launch throws because the
     * property is still uninitialized.
     */
    private lateinit var activity: ActivityController<FlutterActivity>
    /**
     * Feeds the ${msg} placeholder: the id of the last message found in a method reply, or empty
     * until one is found.
     */
    private var lastMessageId = ""
    /**
     * Feeds ${file}: the last filePath seen in an event, such as a finished recording.
     */
    private var lastRecording = ""
    /**
     * Feeds ${peerMsg} and the revoke line: the uuid of the last message a script line sent as
     * another user.
     */
    private var lastPeerMessage = ""
    /**
     * The chat id of the last scripted incoming call, so hangup can end a call that was never
     * answered and so has no active chat id.
     */
    private var ringingChatId = 0L

    /**
     * kind is success, error or notImplemented, or none when the app gave no answer while the
     * looper idled; value is the result or the error code.
     */
    data class Reply(val kind: String, val value: Any?)

    init {
        NimCloud.reset()
        AVChatPeer.reset()
        // A new phone runs a new app process, so the app's singletons start unset.
        for (type in listOf(PhoneObserver::class.java, PushExpansion::class.java)) {
            // Nulls each type's static instance field through reflection, so the next app start
            // creates those objects again instead of reusing the earlier ones.
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // A proximity sensor, media that plays for two seconds, and a launcher that shows badges.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        /**
         * With a range of 5, the proximity step in phone() sends 0 for near and 5 for anything
         * else.
         */
        shadowOf(proximity).setMaximumRange(5f)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(proximity)
        /**
         * The second MediaInfo value is the preparation delay, so players prepare at once.
         */
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2000, 0) }
        val badgeUpdate = "android.intent.action.BADGE_COUNT_UPDATE"
        val launcher = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "Launcher" } }
        /**
         * Registering a resolver for the badge action makes that intent resolvable; the launcher
         * entry uses the app's own package name.
         */
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(badgeUpdate), launcher)
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                badge = intent.getIntExtra("badge_count", -1)
                echo("   badge $badge")
            }
        }, IntentFilter(badgeUpdate), Context.RECEIVER_EXPORTED)
    }

    /** Starts the launcher activity, which registers the plugins, and listens on the NIM event channel. */
    fun launch(listen: Boolean = true) {
        // setup() takes the activity through its lifecycle up to resumed.
        activity = Robolectric.buildActivity(FlutterActivity::class.java).setup()
        if (listen) listen()
    }

    /** Flutter starts listening on the NIM event channel. */
    fun listen() {
        // Calls the app's stream handler through the activity's messenger with no arguments; the
        // sink records and echoes each event.
        activity.get().messenger.listen(NIM_EVENTS, null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                val text = event.toString()
                events += text
                echo("<= $text")
                // Takes the quoted value after filePath in the event's JSON text, if there is one.
                Regex("\"filePath\":\"([^\"]*)\"").find(text)?.let { lastRecording = it.groupValues[1] }
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = echo("<= error $errorCode")

            override fun endOfStream() = echo("<= end")
        })
        // Idles so that anything the app sends as soon as a listener arrives is recorded before
        // returning.
        idle()
    }

    /** Calls a method on the nim or umeng channel, lets the app run, and gives the answer. */
    fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Reply {
        // Stays none if the app answers only after the looper has idled.
        var reply = Reply("none", null)
        // Any channel name other than umeng goes to the NIM method channel.
        val name = if (channel == "umeng") UMENG_METHODS else NIM_METHODS
        activity.get().messenger.invokeMethod(name, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply("success", result)
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorCode)
            }

            override fun notImplemented() {
                reply = Reply("notImplemented", null)
            }
        })
        // Runs the tasks the app posted on the main looper, so answers posted there reach reply
        // before it is read.
        idle()
        // A reply whose text holds "message":{"id":"m1" sets lastMessageId to m1.
        Regex("\"message\":\\{\"id\":\"([^\"]*)\"").find(reply.value.toString())?.let { lastMessageId = it.groupValues[1] }
        echo("-> ${reply.kind} ${reply.value ?: ""}")
        return reply
    }

    /**
     * Runs everything that is already due on the main looper without moving its clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Time passes, on the clock of the app's looper and on the wall clock. */
    fun pass(millis: Long) {
        // The sleep makes wall-clock time pass as well, since the looper only advances its own
        // clock; pass(1100) lets 1100 ms go by on both.
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs one line of a calls script; see example/sample.calls. */
    fun run(line: String) {
        // Placeholders are replaced before the blank and # checks, and a placeholder becomes empty
        // text when nothing has been remembered for it yet.
        val text = line.trim().replace("\${msg}", lastMessageId).replace("\${peerMsg}", lastPeerMessage).replace("\${file}", lastRecording)
        if (text.isEmpty() || text.startsWith("#")) return
        echo("\n$text")
        // Splits into at most four words, so the fourth keeps the rest of the line: "message bob
        // alice hi there" gives w[3] = "hi there".
        val w = text.split(Regex("\\s+"), limit = 4)
        // The text after the first from words, with inner spaces kept; for "nim login {"account":
        // "alice"}" and from 2 it gives the JSON. It is empty when the line is shorter.
        fun rest(from: Int) = text.split(Regex("\\s+"), limit = from + 1).getOrElse(from) { "" }
        // "ack agree" becomes CALLEE_ACK_AGREE, an account's display name defaults to its account
        // id, and hangup uses the active chat or else the last ringing one.
        when (w[0]) {
            "nim", "umeng" -> call(w[0], w[1], parseArgs(rest(2)))
            "launch" -> launch()
            "wait" -> pass(w[1].toLong())
            "phone" -> phone(w[1], w.getOrElse(2) { "" })
            "account" -> NimCloud.createAccount(w[1], w[2], w.getOrElse(3) { w[1] }, "", "", "")
            "friends" -> NimCloud.makeFriends(w[1], w[2])
            "unfriend" -> NimCloud.deleteFriend(w[1], w[2])
            "message" -> lastPeerMessage = NimCloud.sendText(w[1], w[2], rest(3)).uuid
            "receipt" -> NimCloud.receipt(w[1], w[2])
            "revoke" -> NimCloud.revoke(w[1], lastPeerMessage)
            "notify" -> NimCloud.notify(w[1], w[2], rest(3))
            "online" -> NimCloud.onlineStatus(w[1], w[2].toInt())
            "kickout" -> NimCloud.kickOut()
            "incoming" -> ringingChatId = AVChatPeer.incomingCall(w[1], rest(2))
            "ack" -> AVChatPeer.calleeAck(rtc.activeChatId, AVChatEventType.valueOf("CALLEE_ACK_" + w[1].uppercase()), "")
            "established" -> AVChatPeer.callEstablished()
            "hangup" -> AVChatPeer.hangUp(if (rtc.activeChatId != 0L) rtc.activeChatId else ringingChatId)
            "leave" -> AVChatPeer.userLeave(w[1], w[2].toInt())
            "left" -> AVChatPeer.leaveChannel()
            "device" -> AVChatPeer.audioDeviceChanged(w[1].toInt(), mutableSetOf(w[1].toInt()), w[2].toBoolean())
            "show" -> echo("   speaker=${rtc.isSpeaker} muted=${rtc.isMicrophoneMute} commands=${rtc.sentCommands}")
            else -> echo("?? unknown line")
        }
        // Idles after every line so the app's reactions arrive before the next line runs.
        idle()
    }

    /** The phone itself: the push service installed, a headset, the proximity sensor, a phone call. */
    fun phone(what: String, value: String) {
        // Unknown kinds do nothing. headset sends its value as the plug state, proximity sends 0
        // for near and the sensor's maximum range otherwise, and call sets off-hook for any value
        // but idle.
        when (what) {
            "push" -> shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.coloros.mcs" })
            "headset" -> app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", value.toInt()))
            "proximity" -> {
                val sensorManager = app.getSystemService(SensorManager::class.java)
                val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                val distance = if (value == "near") 0f else sensor.maximumRange
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(distance)).build())
            }
            "call" -> {
                val state = if (value == "idle") TelephonyManager.CALL_STATE_IDLE else TelephonyManager.CALL_STATE_OFFHOOK
                shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state, "")
            }
        }
    }

    private fun echo(text: String) {
        if (echo) println(text)
    }

    companion object {
        const val NIM_METHODS = "app.shuoshuo.art.nim/method"
        const val NIM_EVENTS = "app.shuoshuo.art.nim/event"
        const val UMENG_METHODS = "art.shuoshuo.app.plugin.umeng/method"

        /** JSON arguments as the Flutter codec hands them on: whole numbers as Int. */
        fun parseArgs(json: String): Map<String, Any?> =
            if (json.isBlank()) emptyMap() else convert(JsonParser.parseString(json)) as Map<String, Any?>

        /**
         * Whole numbers become Int, the type the codec gives them, and other numbers stay Double:
         * 5 and 5.0 both give 5, while 2.5 stays 2.5. Double.toInt clamps values beyond Int's
         * range to its bounds.
         */
        private fun convert(e: JsonElement): Any? = when {
            e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to convert(it.value) }
            e.isJsonArray -> e.asJsonArray.map { convert(it) }
            e.isJsonNull -> null
            e.asJsonPrimitive.isNumber -> e.asDouble.let { if (it % 1.0 == 0.0) it.toInt() else it }
            e.asJsonPrimitive.isBoolean -> e.asBoolean
            else -> e.asString
        }

        /**
         * Gson reads untyped JSON numbers as Double, which is why tests compare codes, counts and
         * chat ids with values such as 1.0.
         */
        fun json(text: String): Map<String, Any?> = Gson().fromJson(text, Map::class.java) as Map<String, Any?>
    }
}
