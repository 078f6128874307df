/*
 * Plays NIM audio messages one at a time and reports each playback step to Flutter as a JSON
 * string on an event sink. While a message plays, a proximity sensor listener can switch output
 * between speaker and earpiece. It does this by restarting the player on the other stream and
 * seeking to the last reported position, and a connected headset stops that switch. The same
 * object is a broadcast receiver for wired and Bluetooth headset changes, registered at
 * construction. The sensor listener is registered when playback is prepared and removed on
 * completion, interruption or error.
 */
package art.shuoshuo.app.nim

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.util.Log
import com.google.gson.Gson
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.netease.nimlib.sdk.media.player.OnPlayListener
import io.flutter.plugin.common.EventChannel

class NimAudioPlayer private constructor(private val context: Context, private val eventSink: EventChannel.EventSink) : BroadcastReceiver(), SensorEventListener {

    companion object Factory {
        fun create(context: Context, events: EventChannel.EventSink): NimAudioPlayer {
            return NimAudioPlayer(context, events)
        }
    }

    /**
     * Each value is the AudioManager stream type passed to audioPlayer.start.
     */
    enum class PlayDevice(val value: Int) {
        // 扬声器
        SPEAKER(AudioManager.STREAM_MUSIC),

        // 内置听筒
        RECEIVER(AudioManager.STREAM_VOICE_CALL)
    }

    private val tag = "NimAudioPlayer"

    private val audioPlayer = AudioPlayer(context)

    /**
     * Changed only by onReceive; it starts false until a headset broadcast arrives.
     */
    private var headsetConnected = false

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Last position reported by onPlaying, used to resume after a route change; play resets it to
     * 0.
     */
    private var position = 0L

    /**
     * Sent in every playback event; unregisterSensor clears it to "".
     */
    private var currentMessageId = ""

    /**
     * Stream in use now; routeToDevice changes it without changing requestedDevice.
     */
    private var currentDevice = PlayDevice.SPEAKER

    /**
     * Stream chosen through setDevice; proximity switching runs only while this is SPEAKER.
     */
    private var requestedDevice = PlayDevice.SPEAKER

    // Null on a phone without a proximity sensor, which then plays without proximity routing.
    private val proximitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    /**
     * The play listener must be set before any play call, so that onPrepared registers the sensor.
     */
    init {
        setPlayListener()
        registerHeadsetReceiver()
    }

    fun stop() {
        if (audioPlayer.isPlaying) {
            audioPlayer.stop()
        }
    }

    /**
     * Stops playback, so the new device takes effect on the next play call.
     */
    fun setDevice(device: PlayDevice) {
        stop()
        requestedDevice = device

        currentDevice = device
    }

    /**
     * Stops any current message first, so only one message plays and its events carry the new id.
     */
    fun play(filePath: String, messageId: String) {
        stop()

        currentMessageId = messageId
        // A new message starts at its beginning, on the device requested.
        position = 0L
        currentDevice = requestedDevice

        audioPlayer.setDataSource(filePath)
        audioPlayer.start(requestedDevice.value)
    }

    private fun setPlayListener() {
        audioPlayer.setOnPlayListener(object : OnPlayListener {
            override fun onPrepared() {
                Log.i(tag, "audioPlay began $currentMessageId")

                // 进入播放音频时，启动监听器监听设备下降/拿起
                sensorManager.registerListener(this@NimAudioPlayer, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)

                // 开始播放
                sendEvent("onPlayBegan", hashMapOf("messageId" to currentMessageId))
            }

            override fun onCompletion() {
                Log.i(tag, "audioPlay completed $currentMessageId")

                // 播放完成
                sendEvent("onPlayCompleted", hashMapOf("messageId" to currentMessageId))

                // 取消监听
                unregisterSensor()
            }

            override fun onPlaying(curPosition: Long) {
                // 播放过程中回调
                position = curPosition

                Log.i(tag, "audioPlay process $currentMessageId $curPosition")

                sendEvent("onPlayProcess", hashMapOf("messageId" to currentMessageId, "curPosition" to curPosition))
            }

            override fun onInterrupt() {
                Log.i(tag, "audioPlay interrupt $currentMessageId")

                // 播放被打断
                sendEvent("onPlayCanceled", hashMapOf("messageId" to currentMessageId))

                // 取消监听
                unregisterSensor()
            }

            override fun onError(error: String?) {
                Log.i(tag, "audioPlay error $error")

                // 播放出错
                sendEvent("onPlayCanceled", hashMapOf("messageId" to currentMessageId))

                // 取消监听
                unregisterSensor()
            }
        })
    }

    private fun registerHeadsetReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        context.registerReceiver(this, filter)
    }

    /**
     * Wraps the data in an envelope, for example
     * {"type":"AudioPlayer","name":"onPlayBegan","data":{"messageId":"m1"}}, and sends it as a
     * JSON string.
     */
    private fun sendEvent(name: String, data: Map<String, Any>) {
        val map = hashMapOf("type" to "AudioPlayer", "name" to name, "data" to data)
        val value = Gson().toJson(map)
        Log.i(tag, value)
        eventSink.success(value)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.i(tag, "onAccuracyChanged $accuracy")
    }

    /**
     * A reading equal to the sensor's maximum range means nothing is near, so output goes to the
     * speaker. Any lower reading goes to the earpiece. For example, with a maximum of 5.0, a
     * reading of 0.0 routes to RECEIVER.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        val value = event?.values?.get(0)
        Log.i(tag, "onSensorChanged $value|${proximitySensor?.maximumRange}")
        // 当前使用听筒，不需要监听设备下降/拿起
        if (requestedDevice == PlayDevice.RECEIVER) {
            return
        }

        // 判断设备下降/拿起距离
        if (value == proximitySensor?.maximumRange) {
            routeToDevice(PlayDevice.SPEAKER)
        } else {
            routeToDevice(PlayDevice.RECEIVER)
        }
    }

    /**
     * Does nothing if the device is unchanged. Otherwise it records the new device even while a
     * headset is connected, so a later reading back does not restart playback. With no headset, it
     * restarts on the new stream and seeks: a saved position of 3200 gives seekTo(3200).
     */
    private fun routeToDevice(device: PlayDevice) {
        if (currentDevice == device) {
            return
        }

        currentDevice = device

        // 监听到靠近耳边，如果插入耳机，不处理路由
        if (headsetConnected) {
            return
        }

        audioPlayer.start(device.value)
        if (position > 0) {
            audioPlayer.seekTo(position.toInt())
        }
    }

    /**
     * A wired plug state of 1 means connected, and 0 or a missing extra (-1) means not connected.
     * A noisy-audio broadcast clears the flag. Bluetooth states other than connected and
     * disconnected leave it as it was. Every broadcast, even a null intent, ends in an
     * onHeadsetStatus event.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            when (intent.action) {
                Intent.ACTION_HEADSET_PLUG -> {
                    val state = intent.getIntExtra("state", -1)
                    Log.i(tag, "onReceive ACTION_HEADSET_PLUG $state")
                    headsetConnected = state == 1
                }
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    Log.i(tag, "onReceive ACTION_AUDIO_BECOMING_NOISY")
                    headsetConnected = false
                }
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                    Log.i(tag, "onReceive BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED $state")
                    when (state) {
                        BluetoothProfile.STATE_DISCONNECTED -> headsetConnected = false
                        BluetoothProfile.STATE_CONNECTED -> headsetConnected = true
                    }
                }
            }
        }

        sendEvent("onHeadsetStatus", hashMapOf("connected" to headsetConnected))
    }

    /**
     * Clearing the id means any event sent after this carries an empty messageId.
     */
    private fun unregisterSensor() {
        currentMessageId = ""

        sensorManager.unregisterListener(this)
    }
}
