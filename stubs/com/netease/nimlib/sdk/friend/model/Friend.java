// Replacement for the NIM SDK's friend entry, as one side set it (the SDK's version used here is not served).
package com.netease.nimlib.sdk.friend.model;

import java.util.Map;

public class Friend {
    private String alias = "";
    private Map<String, Object> extension;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    public Map<String, Object> getExtension() {
        return extension;
    }

    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }
}
