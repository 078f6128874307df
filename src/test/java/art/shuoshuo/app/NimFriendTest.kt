/*
 * Checks friend state through the NIM channel: the friend list, alias and extension changes
 * reported as user-info events, and deletions and online status coming from the cloud. It also
 * checks how the blacklist takes a user out of friends and conversations and lets them back in.
 */
package art.shuoshuo.app

import com.netease.nimlib.sdk.NimCloud
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NimFriendTest {
    /**
     * The peers of the current friend list, in the order they are returned.
     */
    private fun friends(phone: Phone) = (phone.nim("getFriends").map("data")["friends"] as List<*>).map { (it as Map<*, *>)["peer"] }

    @Test
    fun friendsWithAliasAndExtensionAndADeletedFriend() {
        val phone = signedIn()
        assertEquals(listOf("bob"), friends(phone))
        assertEquals(true, phone.nim("setFriendAlias", "userId" to "bob", "name" to "Bobby").map("data")["ok"])
        assertEquals(true, phone.nim("setFriendExt", "userId" to "bob", "ext" to "{\"group\":1}").map("data")["ok"])
        val user = phone.eventData("onUserInfoChanged").last().map("user")
        assertEquals(listOf("Bobby", "{\"group\":1}"), listOf(user["alias"], user["rext"]))
        // carol is not alice's friend, so setting an alias for her reports false.
        assertEquals(false, phone.nim("setFriendAlias", "userId" to "carol", "name" to "C").map("data")["ok"])
        NimCloud.deleteFriend("alice", "bob")
        phone.idle()
        assertEquals(listOf(mapOf("action" to "del", "peer" to "bob")), phone.eventData("onFriendChanged"))
    }

    @Test
    fun blockedUsersLeaveFriendsAndConversationsUntilRemovedFromTheBlacklist() {
        val phone = signedIn()
        phone.nim("blockUser", "userId" to "bob")
        // Blocking bob removes his conversation from Flutter's list.
        assertEquals("bob", phone.eventData("onConversationRefreshRemove").single().map("conversation")["peer"])
        assertEquals(listOf("bob"), phone.nim("getBlackAccountIds").map("data")["accountIds"])
        assertEquals(emptyList<Any>(), friends(phone))
        // No longer a friend, so a conversation with bob is new again.
        phone.send("bob", "still there")
        phone.nim("removeBlackAccountById", "userId" to "bob")
        // After both the send and leaving the blacklist, two adds for bob are expected.
        assertEquals(listOf("bob", "bob"), phone.eventData("onConversationRefreshAdd").map { it.map("conversation")["peer"] })
        assertEquals(emptyList<Any>(), phone.nim("getBlackAccountIds").map("data")["accountIds"])
    }

    @Test
    fun peerOnlineStatusIsSent() {
        val phone = signedIn()
        NimCloud.onlineStatus("bob", 1)
        phone.idle()
        // Status 1 arrives as 1.0 because events are decoded with Gson.
        assertEquals(listOf(mapOf("peer" to "bob", "status" to 1.0)), phone.eventData("onUserOnlineStatusChanged"))
    }
}
