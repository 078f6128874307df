/*
 * Wraps an SDK AudioRecorder that is set to AAC, so callers can start a recording, finish it and
 * read a capped volume level. Each call to getInstance makes a new wrapper with its own recorder,
 * and recording state is read from that recorder.
 */
package art.shuoshuo.app.nim

import android.content.Context
import com.netease.nimlib.sdk.media.record.AudioRecorder
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback
import com.netease.nimlib.sdk.media.record.RecordType

class AacAudioRecorder private constructor(context: Context, duration: Int, callback: IAudioRecordCallback) {

    /*
     * 音频录制参数
     *
     * context:这是一个上下文。
     * type:这是要录制的音频格式。
     * duration:这是录制持续时间。
     * callback:这是一个录音回调。
     */
    private val recorder = AudioRecorder(context, RecordType.AAC, duration, callback)

    companion object {
        // Despite its name, this makes a new instance on every call rather than sharing one.
        fun getInstance(context: Context, duration: Int, callback: IAudioRecordCallback): AacAudioRecorder {
            return AacAudioRecorder(context, duration, callback)
        }
    }

    /*
     * 开始录音
     */
    fun startRecording(): Boolean {
        // 返回 true 表示已开始录音，返回 false 表示已在录音中
        return when (recorder.isRecording) {
            // A recording is already running, so startRecord is not called a second time.
            true -> false
            false -> {
                recorder.startRecord()
                true
            }
        }
    }

    /*
     * 停止录音
     */
    fun stopRecording(value: Boolean): Boolean {
        // 完成录音
        recorder.completeRecord(value)
        // This always returns true, whatever completeRecord did.
        return true
    }

    /*
     * 录音音量
     */
    fun getMaxAmplitude(): Int {
        val amplitude = recorder.currentRecordMaxAmplitude
        // Caps the amplitude at 10000: a reading of 15000 comes back as 10000, while 8000 is
        // returned as it is.
        return if (amplitude > 10000) 10000 else amplitude
    }
}
