// Stand-in for the NIM SDK's observer callback (the SDK's version used here is not served).
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T t);
}
