// Replacement for the NIM SDK's client entry point (the SDK's version used here is not served).
package com.netease.nimlib.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.auth.LoginInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The client side: options, the signed-in account and its status, the services and their observers. */
public class NIMClient {
    /** What an observer is registered for. */
    enum Topic {
        ONLINE_STATUS, LOGIN_SYNC, RECEIVE_MESSAGE, MSG_STATUS, CUSTOM_NOTIFICATION, REVOKE_MESSAGE, MESSAGE_RECEIPT,
        RECENT_CONTACT, RECENT_CONTACT_DELETED, EVENT_CHANGED, FRIEND_CHANGED
    }

    private static SDKOptions options = new SDKOptions();
    private static StatusBarNotificationConfig statusBarConfig;
    private static String account;
    private static StatusCode status = StatusCode.UNLOGIN;
    private static final Map<Topic, List<Observer<?>>> observers = new EnumMap<>(Topic.class);
    private static final ServiceImpl services = new ServiceImpl();

    /** Keeps the options and starts the client side clean: nobody signed in and no observers. */
    public static void init(Context context, LoginInfo info, SDKOptions sdkOptions) {
        // context and info are ignored here, so nobody is signed in after init; the NIM SDK signs
        // in automatically when given a non-null LoginInfo.
        options = sdkOptions;
        account = null;
        status = StatusCode.UNLOGIN;
        observers.clear();
    }

    /** The options given to init; other parts of the SDK read the storage root from here. */
    public static SDKOptions getOptions() {
        return options;
    }

    public static <T> T getService(Class<T> type) {
        return type.isInstance(services) ? type.cast(services) : null;
    }

    public static StatusCode getStatus() {
        return status;
    }

    public static String getSDKVersion() {
        // A fixed string here, not the version of a NIM SDK build.
        return "1.0.0-memory";
    }

    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
        // The config is only stored here and no notification is shown; the NIM SDK uses it for
        // status bar notifications of incoming messages.
        statusBarConfig = config;
    }

    /** The account signed in last (kept after a kick-out, cleared by logout), or null. */
    public static String getCurrentAccount() {
        return account;
    }

    static void signIn(String signedIn) {
        account = signedIn;
        setStatus(StatusCode.LOGINED);
    }

    static void signOut() {
        account = null;
        setStatus(StatusCode.UNLOGIN);
    }

    static void setStatus(StatusCode code) {
        status = code;
        emit(Topic.ONLINE_STATUS, code);
    }

    /** True when who is the account signed in now. */
    static boolean isOnline(String who) {
        return status == StatusCode.LOGINED && who != null && who.equals(account);
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static void observe(Topic topic, Observer<?> observer, boolean register) {
        List<Observer<?>> list = observers.computeIfAbsent(topic, t -> new ArrayList<>());
        if (!register) {
            list.remove(observer);
        } else if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /** Hands value to the topic's observers in a later main-thread task. */
    @SuppressWarnings("unchecked")
    static void emit(Topic topic, Object value) {
        post(() -> {
            for (Observer<?> observer : new ArrayList<>(observers.getOrDefault(topic, Collections.emptyList()))) {
                ((Observer<Object>) observer).onEvent(value);
            }
        });
    }
}
