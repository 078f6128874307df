// The server side of the in-memory NIM replacement, for the example and tests to play the app server and other users.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.NIMClient.Topic;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.IMMessageImpl;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RecentContactImpl;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The one IM cloud of the process. Events reach the client only for the account signed in there. */
public class NimCloud {
    /** An account and everything the cloud keeps for it. */
    static final class Account {
        final String token;
        final NimUserInfo info;
        final Map<String, Friend> friends = new LinkedHashMap<>();
        final Set<String> blacklist = new LinkedHashSet<>();
        final List<IMMessageImpl> messages = new ArrayList<>();
        final Map<String, RecentContact> recents = new LinkedHashMap<>();
        final List<CustomNotification> notifications = new ArrayList<>();
        final List<MessageReceipt> receipts = new ArrayList<>();

        Account(String token, NimUserInfo info) {
            this.token = token;
            this.info = info;
        }

        IMMessageImpl message(String uuid) {
            for (IMMessageImpl m : messages) {
                if (m.getUuid().equals(uuid)) {
                    return m;
                }
            }
            return null;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();

    /** Forgets all accounts and their data. */
    public static void reset() {
        accounts.clear();
    }

    /** Creates (or replaces) an account that signs in with token. */
    public static void createAccount(String account, String token, String name, String avatar, String email, String extension) {
        accounts.put(account, new Account(token, new NimUserInfo(name, avatar, email, extension)));
    }

    /** Makes a and b friends of each other. */
    public static void makeFriends(String a, String b) {
        accounts.get(a).friends.putIfAbsent(b, new Friend());
        accounts.get(b).friends.putIfAbsent(a, new Friend());
    }

    /** Ends the friendship of a and b; the signed-in one of them is told. */
    public static void deleteFriend(String a, String b) {
        unfriend(a, b);
        unfriend(b, a);
    }

    /** from sends text to to as that user's client would; returns from's message. */
    public static IMMessage sendText(String from, String to, String text) {
        IMMessageImpl message = new IMMessageImpl(UUID.randomUUID().toString().replace("-", ""), from, to, SessionTypeEnum.P2P,
                MsgTypeEnum.text, MsgDirectionEnum.Out, MsgStatusEnum.sending, System.currentTimeMillis(), text, null);
        deliver(message);
        return message;
    }

    /** from has read what to sent it: to's messages to from become remote-read and to gets a receipt stamped now. */
    public static void receipt(String from, String to) {
        read(from, to, Long.MAX_VALUE, System.currentTimeMillis());
    }

    /** from revokes its sent message uuid from both stores and the receiver is told; false when from sent no such message. */
    public static boolean revoke(String from, String uuid) {
        Account sender = account(from);
        IMMessageImpl message = sender.message(uuid);
        if (message == null || message.getDirect() != MsgDirectionEnum.Out) {
            return false;
        }
        sender.messages.remove(message);
        Account receiver = account(message.getSessionId());
        IMMessageImpl copy = receiver.message(uuid);
        receiver.messages.remove(copy);
        emitTo(message.getSessionId(), Topic.REVOKE_MESSAGE, new RevokeMsgNotification(copy != null ? copy : message.receivedCopy(), from));
        return true;
    }

    /** from sends to a custom notification with content. */
    public static void notify(String from, String to, String content) {
        notify(from, to, SessionTypeEnum.P2P, content);
    }

    /** account's online status becomes value; the client's event observers are told. */
    public static void onlineStatus(String account, int value) {
        NIMClient.emit(Topic.EVENT_CHANGED, Collections.singletonList(new Event(account, value)));
    }

    /** Another client signs in with the signed-in account, which is kicked out. */
    public static void kickOut() {
        if (NIMClient.getStatus() == StatusCode.LOGINED) {
            NIMClient.setStatus(StatusCode.KICKOUT);
        }
    }

    /** The messages in account's store, in the order stored. */
    public static List<IMMessage> messagesOf(String account) {
        return new ArrayList<>(account(account).messages);
    }

    /** The custom notifications delivered to account. */
    public static List<CustomNotification> notificationsOf(String account) {
        return new ArrayList<>(account(account).notifications);
    }

    /** The read receipts delivered to account. */
    public static List<MessageReceipt> receiptsOf(String account) {
        return new ArrayList<>(account(account).receipts);
    }

    /** account's recent contacts, newest first. */
    public static List<RecentContact> recentContactsOf(String account) {
        List<RecentContact> list = new ArrayList<>(account(account).recents.values());
        Collections.reverse(list);
        list.sort(Comparator.comparingLong(RecentContact::getTime).reversed());
        return list;
    }

    /** The account's data, or an empty stand-in for an unknown account. */
    static Account account(String account) {
        Account found = accounts.get(account);
        return found != null ? found : new Account(null, null);
    }

    static String key(String contactId, SessionTypeEnum sessionType) {
        return sessionType + "/" + contactId;
    }

    /** Stores message on both sides; gives 200, 404 for an unknown receiver or 7101 when the receiver blacklisted the sender. */
    static int deliver(IMMessageImpl message) {
        String from = message.getFromAccount();
        String to = message.getSessionId();
        Account sender = account(from);
        Account receiver = accounts.get(to);
        if (!sender.messages.contains(message)) {
            sender.messages.add(message);
        }
        int code = receiver == null ? 404 : receiver.blacklist.contains(from) ? 7101 : 200;
        message.setStatus(code == 200 ? MsgStatusEnum.success : MsgStatusEnum.fail);
        if (code == 200 && (message.getMsgType() == MsgTypeEnum.image || message.getMsgType() == MsgTypeEnum.audio)) {
            message.setAttachStatus(AttachStatusEnum.transferred);
        }
        emitTo(from, Topic.MSG_STATUS, message);
        if (code != 200) {
            return code;
        }
        touch(from, message, false);
        IMMessageImpl copy = message.receivedCopy();
        receiver.messages.add(copy);
        emitTo(to, Topic.RECEIVE_MESSAGE, Collections.singletonList(copy));
        touch(to, copy, message.getConfig() == null || message.getConfig().enableUnreadCount);
        return code;
    }

    /** Makes message the recent one of its session for owner, one more unread when asked, and tells owner. */
    static void touch(String owner, IMMessage message, boolean unread) {
        Map<String, RecentContact> recents = account(owner).recents;
        RecentContact old = recents.remove(key(message.getSessionId(), message.getSessionType()));
        int count = (old == null ? 0 : old.getUnreadCount()) + (unread ? 1 : 0);
        RecentContact contact = new RecentContactImpl(message.getSessionId(), message.getSessionType(), message.getUuid(), count, message.getTime());
        recents.put(key(message.getSessionId(), message.getSessionType()), contact);
        emitTo(owner, Topic.RECENT_CONTACT, Collections.singletonList(contact));
    }

    /** reader has read peer's messages up to time upTo: they become remote-read and peer gets a receipt. */
    static void read(String reader, String peer, long upTo, long time) {
        Account account = account(peer);
        for (IMMessageImpl m : account.messages) {
            if (m.getDirect() == MsgDirectionEnum.Out && reader.equals(m.getSessionId()) && m.getTime() <= upTo) {
                m.setRemoteRead(true);
            }
        }
        MessageReceipt receipt = new MessageReceipt(reader, time);
        account.receipts.add(receipt);
        emitTo(peer, Topic.MESSAGE_RECEIPT, Collections.singletonList(receipt));
    }

    /** Delivers a custom notification from from to to; false for an unknown receiver. */
    static boolean notify(String from, String to, SessionTypeEnum sessionType, String content) {
        Account receiver = accounts.get(to);
        if (receiver == null) {
            return false;
        }
        CustomNotification notification = new CustomNotification();
        notification.setFromAccount(from);
        notification.setSessionId(from);
        notification.setSessionType(sessionType);
        notification.setContent(content);
        notification.setTime(System.currentTimeMillis());
        receiver.notifications.add(notification);
        emitTo(to, Topic.CUSTOM_NOTIFICATION, notification);
        return true;
    }

    private static void unfriend(String account, String other) {
        if (account(account).friends.remove(other) != null) {
            emitTo(account, Topic.FRIEND_CHANGED, new FriendChangedNotify(Collections.singletonList(other)));
        }
    }

    private static void emitTo(String account, Topic topic, Object value) {
        if (NIMClient.isOnline(account)) {
            NIMClient.emit(topic, value);
        }
    }
}
