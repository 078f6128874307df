// Replacement for the NIM SDK's audio attachment (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.attachment;

import java.io.File;

public class AudioAttachment extends FileAttachment {
    private final long duration;

    public AudioAttachment(File file, long duration) {
        super(file);
        this.duration = duration;
    }

    public String getPathForSave() {
        return getPath();
    }

    public long getDuration() {
        return duration;
    }
}
