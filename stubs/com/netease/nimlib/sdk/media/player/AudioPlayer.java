// Replacement for NIM media's AudioPlayer (not served): plays a file through Android's MediaPlayer.
package com.netease.nimlib.sdk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class AudioPlayer {
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progress = this::reportProgress;
    private String path;
    private OnPlayListener listener;
    private MediaPlayer player;

    public AudioPlayer(Context context) {
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setOnPlayListener(OnPlayListener listener) {
        this.listener = listener;
    }

    /** Plays the file on streamType (3 music/speaker, 0 voice call/earpiece), replacing any current playback. */
    @SuppressWarnings("deprecation")
    public void start(int streamType) {
        release();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setAudioStreamType(streamType);
            mp.setDataSource(path);
            mp.setOnCompletionListener(p -> {
                release();
                if (listener != null) {
                    listener.onCompletion();
                }
            });
            mp.setOnErrorListener((p, what, extra) -> {
                fail("MediaPlayer error " + what + "/" + extra);
                return true;
            });
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            fail(String.valueOf(e));
            return;
        }
        if (listener != null) {
            listener.onPrepared();
        }
        handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
    }

    /** Stops playback; the listener gets onInterrupt. */
    public void stop() {
        if (player != null) {
            release();
            if (listener != null) {
                listener.onInterrupt();
            }
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    private void reportProgress() {
        if (isPlaying()) {
            if (listener != null) {
                listener.onPlaying(player.getCurrentPosition());
            }
            handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
        }
    }

    private void fail(String reason) {
        release();
        if (listener != null) {
            listener.onError(reason);
        }
    }

    private void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
