// Replacement for the Walle channel reader (not served): reads the channel that the Walle packer writes
// into the installed APK's signing block (ID-value pair 0x71777777 holding JSON with "channel").
package com.meituan.android.walle;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;

    /** The channel of the installed APK, or null when it holds none or can't be read. */
    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            ByteBuffer block = signingBlock(apk);
            while (block != null && block.remaining() >= 12) {
                long length = block.getLong();
                int id = block.getInt();
                byte[] value = new byte[(int) length - 4];
                block.get(value);
                if (id == CHANNEL_BLOCK_ID) {
                    JsonObject json = JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
                    return json.has("channel") ? json.get("channel").getAsString() : null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** The ID-value pairs of the APK Signing Block that stands before the central directory. */
    private static ByteBuffer signingBlock(RandomAccessFile apk) throws Exception {
        long fileSize = apk.length();
        for (long eocd = fileSize - 22; eocd >= Math.max(0, fileSize - 22 - 0xffff); eocd--) {
            if (readLE(apk, eocd, 4).getInt() != 0x06054b50) {
                continue;
            }
            long centralDir = readLE(apk, eocd + 16, 4).getInt() & 0xffffffffL;
            ByteBuffer footer = readLE(apk, centralDir - 24, 24);
            long size = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!"APK Sig Block 42".equals(new String(magic, StandardCharsets.US_ASCII))) {
                return null;
            }
            return readLE(apk, centralDir - size, (int) size - 24);
        }
        return null;
    }

    private static ByteBuffer readLE(RandomAccessFile apk, long offset, int length) throws Exception {
        byte[] bytes = new byte[length];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
