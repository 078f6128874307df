// Stand-in for NIM AVChat's call parameters: keeps the flags set (not served).
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;
import java.util.Map;

public class AVChatParameters {
    public static final String KEY_AUDIO_CALL_PROXIMITY = "audio_call_proximity";
    public static final String KEY_AUDIO_HIGH_QUALITY = "audio_high_quality";

    private final Map<String, Boolean> flags = new HashMap<>();

    /**
     * In this stub the flag is only stored, while the SDK applies it to calls.
     */
    public void setBoolean(String key, boolean value) {
        flags.put(key, value);
    }
}
