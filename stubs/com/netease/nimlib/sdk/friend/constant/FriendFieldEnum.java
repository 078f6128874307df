// Replacement for the NIM SDK's editable friend fields (the SDK's version used here is not served).
package com.netease.nimlib.sdk.friend.constant;

public enum FriendFieldEnum {
    ALIAS, EXTENSION
}
