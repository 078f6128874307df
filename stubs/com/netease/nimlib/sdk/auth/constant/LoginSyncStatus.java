// Replacement for the NIM SDK's login data sync status (the SDK's version used here is not served).
package com.netease.nimlib.sdk.auth.constant;

public enum LoginSyncStatus {
    BEGIN_SYNC, SYNC_COMPLETED
}
