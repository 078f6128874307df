// Replacement for the NIM SDK's request callback (the SDK's version used here is not served).
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
