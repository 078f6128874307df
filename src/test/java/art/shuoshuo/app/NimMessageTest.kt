/*
 * Covers messaging through the NIM channel, with NimCloud acting as the other users. It checks
 * conversation lists and their live add and update events, the launcher badge, sending every
 * message type, send failures, history paging, read receipts, revokes and notifications. Messages
 * from peers go through NimCloud and are followed by idle(), so the app's events and badge
 * broadcasts arrive before the checks. alice's own actions go through the channel helpers.
 */
package art.shuoshuo.app

import com.netease.nimlib.sdk.NimCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NimMessageTest {
    private fun peers(phone: Phone, event: String) = phone.eventData(event).map { it.map("conversation")["peer"] }

    @Test
    fun conversationsListedThenRefreshedLiveWithTheUnreadBadge() {
        // bob's message is sent before launch, so it is already unread when the conversation list
        // loads.
        val phone = signedIn { NimCloud.sendText("bob", "alice", "before") }
        val list = phone.nim("getConversations").map("data")["conversations"] as List<*>
        assertEquals(listOf("bob" to 1.0), list.map { (it as Map<*, *>)["peer"] to it["unReadNum"] })
        NimCloud.sendText("carol", "alice", "hi")
        NimCloud.sendText("bob", "alice", "again")
        phone.idle()
        // carol's first message opens a new conversation and gives an add, while bob's updates his
        // existing one.
        assertEquals(listOf("carol"), peers(phone, "onConversationRefreshAdd"))
        assertEquals(listOf("bob"), peers(phone, "onConversationRefreshUpdate"))
        assertEquals(emptyList<Any>(), phone.eventData("onUserInfoChanged"))
        // One unread message from bob before launch, plus one each from carol and bob, makes 3.
        assertEquals(3, phone.badge)
    }

    @Test
    fun badgeShowsAtMost99() {
        val phone = signedIn()
        repeat(100) { NimCloud.sendText("carol", "alice", "spam $it") }
        phone.idle()
        // 100 unread messages show as 99.
        assertEquals(99, phone.badge)
    }

    @Test
    fun sendMessageOfEveryType() {
        val phone = signedIn()
        // 64 zero bytes are the file for the image, splash image and sound messages.
        val file = File(phone.app.cacheDir, "media.bin").apply { writeBytes(ByteArray(64)) }
        val types = listOf("text", "face", "gift", "rtc", "game", "timeline", "notice", "tip", "other", "image", "splashImage", "sound")
        for (type in types) {
            // Media types send the file path as content and the others the text x; ext is 3 for
            // all of them.
            val id = phone.nim("sendMessage", "peer" to "bob", "peerType" to "P2P", "type" to type,
                "content" to if (type in listOf("image", "splashImage", "sound")) file.path else "x", "ext" to "3")
                .map("data").map("message")["id"]
            assertEquals(mapOf("id" to id, "status" to "success"), phone.eventData("onMessageStatusChanged").last().filterKeys { it == "id" || it == "status" })
            val lastMsg = phone.eventData("onConversationRefreshUpdate").last().map("conversation").map("lastMsg")
            // Every type shows its own name in the conversation's last message, except other,
            // which shows unknown.
            assertEquals(mapOf("other" to "unknown").getOrDefault(type, type), lastMsg["type"])
        }
        // All twelve messages reached bob in NimCloud.
        assertEquals(types.size, NimCloud.messagesOf("bob").size)
    }

    @Test
    fun sendBlockedByTheReceiverCountsAsSentButOtherFailuresAreReported() {
        val phone = signedIn()
        // bob signs in on the same phone and blocks alice, then alice signs back in.
        phone.nim("logout")
        phone.nim("login", "account" to "bob", "token" to "bobtoken")
        phone.nim("blockUser", "userId" to "alice")
        phone.nim("logout")
        phone.nim("login", "account" to "alice", "token" to "secret")
        phone.send("bob", "blocked")
        // Her message to a user who blocked her raises no send failure.
        assertEquals(emptyList<Any>(), phone.eventData("onMessageSendFail"))
        // nobody has no account, so this send fails and the failure event names the message id.
        val id = phone.send("nobody", "lost")
        assertEquals(id, phone.eventData("onMessageSendFail").single()["messageId"])
        assertEquals(Phone.Reply("error", "Missing Params"), phone.call("nim", "sendMessage", mapOf("peer" to "bob")))
    }

    @Test
    fun incomingMessagesAreSent() {
        val phone = signedIn()
        NimCloud.sendText("bob", "alice", "hello")
        phone.idle()
        val message = (phone.eventData("onNewMessage").single()["messages"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("hello", false), listOf(message["content"], message["isSelf"]))
    }

    @Test
    fun historyFromNowBeforeAMessageAndFromTheCacheOfANewConversation() {
        val phone = signedIn()
        phone.send("bob", "one")
        // The 2 ms pauses keep the two messages' times apart.
        Thread.sleep(2)
        val two = NimCloud.sendText("bob", "alice", "two").uuid
        Thread.sleep(2)
        phone.idle()
        // History comes oldest first, and with lastMsgId only the messages before that one are
        // returned.
        assertEquals(listOf("one", "two"), phone.history("bob", "count" to "10").map { it["content"] })
        assertEquals(listOf("one"), phone.history("bob", "count" to "10", "lastMsgId" to two).map { it["content"] })
        NimCloud.sendText("carol", "alice", "who")
        phone.idle()
        // Without a count, the new conversation's history still holds carol's message, with its
        // attachment status set to transferred.
        val cached = phone.history("carol").single()
        assertEquals(listOf("who", "transferred"), listOf(cached["content"], cached["attachStatus"]))
        // Without peer the app answers with Missing Params.
        assertEquals(Phone.Reply("error", "Missing Params"), phone.call("nim", "getMessages", mapOf("peerType" to "P2P")))
    }

    @Test
    fun setReadSendsAReceiptAndClearsUnreadAndThePeersReceiptIsSent() {
        val phone = signedIn()
        val id = NimCloud.sendText("bob", "alice", "hi").uuid
        phone.idle()
        assertEquals(1, phone.badge)
        // Reading up to the message clears alice's unread count and sends bob a receipt; the badge
        // falls to 0 after idling.
        assertEquals(true, phone.nim("setRead", "peer" to "bob", "peerType" to "P2P", "lastMessageId" to id).map("data")["ok"])
        assertEquals(0, NimCloud.recentContactsOf("alice").single().unreadCount)
        phone.idle()
        assertEquals(0, phone.badge)
        assertEquals(1, NimCloud.receiptsOf("bob").size)
        // bob's own receipt reaches Flutter as onMessageReceipt with bob as the peer.
        NimCloud.receipt("bob", "alice")
        phone.idle()
        assertEquals("bob", phone.eventData("onMessageReceipt").single().map("receipt")["peer"])
    }

    @Test
    fun revokeOwnMessageNotAnotherOnesAndThePeersRevokeIsSent() {
        val phone = signedIn()
        val mine = phone.send("bob", "oops")
        phone.nim("revokeMessage", "peer" to "bob", "peerType" to "P2P", "messageId" to mine)
        val theirs = NimCloud.sendText("bob", "alice", "hey").uuid
        phone.idle()
        // Revoking bob's message fails, so the second event carries only result false.
        phone.nim("revokeMessage", "peer" to "bob", "peerType" to "P2P", "messageId" to theirs)
        assertEquals(listOf(mapOf("result" to true, "sessionId" to "bob", "messageId" to mine), mapOf("result" to false)),
            phone.eventData("onMessageRevoked"))
        // A revoke by bob arrives as a notification of type revokeMessage that names the message.
        NimCloud.revoke("bob", theirs)
        phone.idle()
        val notification = phone.eventData("onNotification").single().map("notification")
        assertEquals(listOf("revokeMessage", theirs), listOf(notification["type"], notification.map("content")["messageId"]))
    }

    @Test
    fun sendNotificationRemovesTheMessageAndReceivedOnesAreSentByKindOfSender() {
        val phone = signedIn()
        val id = phone.send("bob", "burn after reading")
        val content = "{\"type\":\"burn\",\"msgId\":\"$id\"}"
        // The burn notification reaches bob unchanged and takes the message out of alice's
        // history.
        assertEquals(true, phone.nim("sendNotification", "userId" to "bob", "content" to content).map("data")["ok"])
        assertEquals(content, NimCloud.notificationsOf("bob").single().content)
        assertTrue(phone.history("bob", "count" to "10").none { it["id"] == id })
        // A notification from sender 10001 goes to onCustomNotification and one from bob goes to
        // onNotification, each with its sender as the type.
        NimCloud.notify("10001", "alice", "{}")
        NimCloud.notify("bob", "alice", "{}")
        phone.idle()
        assertEquals("10001", phone.eventData("onCustomNotification").single().map("notification")["type"])
        assertEquals("bob", phone.eventData("onNotification").single().map("notification")["type"])
    }
}
