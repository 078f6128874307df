// Stand-in for NIM media's recording formats (not served).
package com.netease.nimlib.sdk.media.record;

public enum RecordType {
    AAC, AMR
}
