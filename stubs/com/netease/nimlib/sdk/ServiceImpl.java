// The client-side services of the in-memory NIM replacement: one object behind every service interface.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.InvocationFuture.Failed;
import com.netease.nimlib.sdk.NIMClient.Topic;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.FriendServiceObserve;
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.IMMessageImpl;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RecentContactImpl;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Works on the store of the current account; async calls run as InvocationFuture tasks. */
class ServiceImpl implements AuthService, AuthServiceObserver, MsgService, MsgServiceObserve, FriendService,
        FriendServiceObserve, UserService, EventSubscribeServiceObserver {

    private static String me() {
        return NIMClient.getCurrentAccount();
    }

    private static NimCloud.Account mine() {
        return NimCloud.account(me());
    }

    // Sign-in

    @Override
    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        // Here only the token NimCloud keeps is compared, inside a main-thread task, whereas the
        // NIM SDK signs in through its server.
        return InvocationFuture.start(() -> {
            String token = NimCloud.account(info.getAccount()).token;
            if (token == null || !token.equals(info.getToken())) {
                throw new Failed(302);
            }
            NIMClient.signIn(info.getAccount());
            return info;
        }, () -> {
            NIMClient.emit(Topic.LOGIN_SYNC, LoginSyncStatus.BEGIN_SYNC);
            NIMClient.emit(Topic.LOGIN_SYNC, LoginSyncStatus.SYNC_COMPLETED);
        });
    }

    @Override
    public void logout() {
        NIMClient.signOut();
    }

    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        NIMClient.observe(Topic.ONLINE_STATUS, observer, register);
    }

    @Override
    public void observeLoginSyncDataStatus(Observer<LoginSyncStatus> observer, boolean register) {
        NIMClient.observe(Topic.LOGIN_SYNC, observer, register);
    }

    // Messages

    @Override
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        // resend is ignored here; in the NIM SDK it marks the resending of a message whose earlier
        // send failed.
        return InvocationFuture.start(() -> {
            int code = NimCloud.deliver((IMMessageImpl) message);
            if (code != 200) {
                throw new Failed(code);
            }
            return null;
        }, null);
    }

    @Override
    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        List<IMMessage> found = new ArrayList<>();
        for (String uuid : uuids) {
            IMMessage message = mine().message(uuid);
            if (message != null) {
                found.add(message);
            }
        }
        return found;
    }

    @Override
    public InvocationFuture<List<IMMessage>> pullMessageHistory(IMMessage anchor, int limit, boolean persist) {
        // persist is ignored here and the messages come from the account's own store; the NIM SDK
        // pulls them from its server and saves them locally only when persist is true.
        return InvocationFuture.start(() -> {
            List<IMMessage> list = new ArrayList<>();
            List<IMMessageImpl> store = mine().messages;
            for (int i = store.size() - 1; i >= 0; i--) {
                IMMessageImpl m = store.get(i);
                if (m.getSessionId().equals(anchor.getSessionId()) && m.getSessionType() == anchor.getSessionType()
                        && m.getTime() < anchor.getTime() && (m.getConfig() == null || m.getConfig().enableRoaming)) {
                    list.add(m);
                }
            }
            list.sort(Comparator.comparingLong(IMMessage::getTime).reversed());
            return new ArrayList<>(list.subList(0, Math.max(0, Math.min(limit, list.size()))));
        }, null);
    }

    @Override
    public List<RecentContact> queryRecentContactsBlock() {
        return NimCloud.recentContactsOf(me());
    }

    @Override
    public InvocationFuture<Void> saveMessageToLocal(IMMessage message, boolean notify) {
        return InvocationFuture.start(() -> {
            List<IMMessageImpl> store = mine().messages;
            if (!store.contains(message)) {
                store.add((IMMessageImpl) message);
            }
            if (notify) {
                NimCloud.touch(me(), message, false);
            }
            return null;
        }, null);
    }

    @Override
    public void deleteChattingHistory(IMMessage message) {
        mine().messages.removeIf(m -> m.getUuid().equals(message.getUuid()));
    }

    @Override
    public InvocationFuture<Void> revokeMessage(IMMessage message) {
        return InvocationFuture.start(() -> {
            if (!NimCloud.revoke(me(), message.getUuid())) {
                throw new Failed(508);
            }
            return null;
        }, null);
    }

    @Override
    public InvocationFuture<Void> sendCustomNotification(CustomNotification notification) {
        return InvocationFuture.start(() -> {
            if (!NimCloud.notify(me(), notification.getSessionId(), notification.getSessionType(), notification.getContent())) {
                throw new Failed(404);
            }
            return null;
        }, null);
    }

    @Override
    public InvocationFuture<Void> sendMessageReceipt(String sessionId, IMMessage message) {
        return InvocationFuture.start(() -> {
            NimCloud.read(me(), sessionId, message.getTime(), message.getTime());
            return null;
        }, null);
    }

    @Override
    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        Map<String, RecentContact> recents = mine().recents;
        RecentContact old = recents.get(NimCloud.key(account, sessionType));
        if (old != null) {
            RecentContact contact = new RecentContactImpl(account, sessionType, old.getRecentMessageId(), 0, old.getTime());
            recents.put(NimCloud.key(account, sessionType), contact);
            NIMClient.emit(Topic.RECENT_CONTACT, Collections.singletonList(contact));
        }
    }

    @Override
    public void deleteRecentContact2(String account, SessionTypeEnum sessionType) {
        deleteRecentContact(account, sessionType);
    }

    @Override
    public InvocationFuture<Void> deleteRoamingRecentContact(String account, SessionTypeEnum sessionType) {
        return InvocationFuture.start(() -> {
            deleteRecentContact(account, sessionType);
            return null;
        }, null);
    }

    private static void deleteRecentContact(String account, SessionTypeEnum sessionType) {
        RecentContact removed = mine().recents.remove(NimCloud.key(account, sessionType));
        if (removed != null) {
            NIMClient.emit(Topic.RECENT_CONTACT_DELETED, removed);
        }
    }

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        NIMClient.observe(Topic.RECEIVE_MESSAGE, observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        NIMClient.observe(Topic.MSG_STATUS, observer, register);
    }

    @Override
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        NIMClient.observe(Topic.CUSTOM_NOTIFICATION, observer, register);
    }

    @Override
    public void observeRevokeMessage(Observer<RevokeMsgNotification> observer, boolean register) {
        NIMClient.observe(Topic.REVOKE_MESSAGE, observer, register);
    }

    @Override
    public void observeMessageReceipt(Observer<List<MessageReceipt>> observer, boolean register) {
        NIMClient.observe(Topic.MESSAGE_RECEIPT, observer, register);
    }

    @Override
    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        NIMClient.observe(Topic.RECENT_CONTACT, observer, register);
    }

    @Override
    public void observeRecentContactDeleted(Observer<RecentContact> observer, boolean register) {
        NIMClient.observe(Topic.RECENT_CONTACT_DELETED, observer, register);
    }

    // Friends, blacklist, users and subscribed events

    @Override
    public List<String> getFriendAccounts() {
        return new ArrayList<>(mine().friends.keySet());
    }

    @Override
    public Friend getFriendByAccount(String account) {
        return mine().friends.get(account);
    }

    @Override
    @SuppressWarnings("unchecked")
    public InvocationFuture<Void> updateFriendFields(String account, Map<FriendFieldEnum, Object> fields) {
        return InvocationFuture.start(() -> {
            Friend friend = mine().friends.get(account);
            if (friend == null) {
                throw new Failed(404);
            }
            if (fields.containsKey(FriendFieldEnum.ALIAS)) {
                friend.setAlias((String) fields.get(FriendFieldEnum.ALIAS));
            }
            if (fields.containsKey(FriendFieldEnum.EXTENSION)) {
                Map<String, ?> extension = (Map<String, ?>) fields.get(FriendFieldEnum.EXTENSION);
                friend.setExtension(extension == null ? null : new HashMap<>(extension));
            }
            return null;
        }, null);
    }

    @Override
    public boolean isInBlackList(String account) {
        return mine().blacklist.contains(account);
    }

    @Override
    public InvocationFuture<Void> addToBlackList(String account) {
        return InvocationFuture.start(() -> {
            mine().blacklist.add(account);
            return null;
        }, null);
    }

    @Override
    public InvocationFuture<Void> removeFromBlackList(String account) {
        return InvocationFuture.start(() -> {
            mine().blacklist.remove(account);
            return null;
        }, null);
    }

    @Override
    public List<String> getBlackList() {
        return new ArrayList<>(mine().blacklist);
    }

    @Override
    public void observeFriendChangedNotify(Observer<FriendChangedNotify> observer, boolean register) {
        NIMClient.observe(Topic.FRIEND_CHANGED, observer, register);
    }

    @Override
    public NimUserInfo getUserInfo(String account) {
        return NimCloud.account(account).info;
    }

    @Override
    public void observeEventChanged(Observer<List<Event>> observer, boolean register) {
        NIMClient.observe(Topic.EVENT_CHANGED, observer, register);
    }
}
