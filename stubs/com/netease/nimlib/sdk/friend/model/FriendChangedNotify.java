// Replacement for the NIM SDK's friend change notification (the SDK's version used here is not served).
package com.netease.nimlib.sdk.friend.model;

import java.util.List;

public class FriendChangedNotify {
    private final List<String> deletedFriends;

    public FriendChangedNotify(List<String> deletedFriends) {
        this.deletedFriends = deletedFriends;
    }

    public List<String> getDeletedFriends() {
        return deletedFriends;
    }
}
