// Replacement for the NIM SDK's user profile (the SDK's version used here is not served).
package com.netease.nimlib.sdk.uinfo.model;

public class NimUserInfo {
    private final String name;
    private final String avatar;
    private final String email;
    private final String extension;

    public NimUserInfo(String name, String avatar, String email, String extension) {
        this.name = name;
        this.avatar = avatar;
        this.email = email;
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public String getExtension() {
        return extension;
    }
}
