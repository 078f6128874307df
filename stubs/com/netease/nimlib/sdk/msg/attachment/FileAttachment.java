// Replacement for the NIM SDK's file attachment (the SDK's version used here is not served).
package com.netease.nimlib.sdk.msg.attachment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class FileAttachment implements MsgAttachment {
    private final String path;
    private final long size;
    private final String md5;

    FileAttachment(File file) {
        path = file.getPath();
        size = file.length();
        md5 = md5(file);
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    /** Nothing is uploaded, so there is no URL. */
    public String getUrl() {
        return null;
    }

    @Override
    public String toJson(boolean send) {
        return new Gson().toJson(this);
    }
}
