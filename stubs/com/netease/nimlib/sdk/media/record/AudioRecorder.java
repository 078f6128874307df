// Replacement for NIM media's AudioRecorder (not served): records AAC through Android's MediaRecorder.
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nimlib.sdk.NIMClient;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable maxTimeReached = this::onMaxTime;
    private final RecordType type;
    private final int maxSeconds;
    private final IAudioRecordCallback callback;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    /** Records AAC whatever type is given; type is only reported back. */
    public AudioRecorder(Context context, RecordType type, int maxSeconds, IAudioRecordCallback callback) {
        this.type = type;
        this.maxSeconds = maxSeconds;
        this.callback = callback;
    }

    /** Starts recording into <storage root>/audio/<timestamp>.aac. */
    @SuppressWarnings("deprecation")
    public void startRecord() {
        if (isRecording()) {
            return;
        }
        File dir = new File(NIMClient.getOptions().sdkStorageRootPath, "audio");
        dir.mkdirs();
        file = new File(dir, System.currentTimeMillis() + ".aac");
        callback.onRecordReady();
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(file.getPath());
            mr.prepare();
            mr.start();
        } catch (IOException | RuntimeException e) {
            mr.release();
            file.delete();
            callback.onRecordFail();
            return;
        }
        recorder = mr;
        startTime = SystemClock.elapsedRealtime();
        callback.onRecordStart(file, type);
        handler.postDelayed(maxTimeReached, maxSeconds * 1000L);
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** MediaRecorder.getMaxAmplitude since the last call, 0 when not recording. */
    public int getCurrentRecordMaxAmplitude() {
        try {
            return recorder == null ? 0 : recorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Stops recording: cancel deletes the file, otherwise it is reported with its length in ms. */
    public void completeRecord(boolean cancel) {
        if (recorder == null) {
            return;
        }
        handler.removeCallbacks(maxTimeReached);
        long duration = SystemClock.elapsedRealtime() - startTime;
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            stopped = false;
        }
        recorder.release();
        recorder = null;
        if (cancel || !stopped) {
            file.delete();
        }
        if (cancel) {
            callback.onRecordCancel();
        } else if (!stopped) {
            callback.onRecordFail();
        } else {
            callback.onRecordSuccess(file, duration, type);
        }
    }

    private void onMaxTime() {
        callback.onRecordReachedMaxTime(maxSeconds);
        completeRecord(false);
    }
}
