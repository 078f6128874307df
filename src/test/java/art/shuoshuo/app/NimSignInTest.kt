/*
 * Drives the app's "nim" channel through a Robolectric Phone against the in-memory NimCloud. Each
 * test creates account alice with token secret before launch, because the login task fails with
 * 302 when NimCloud holds no matching token. Tests then compare the channel's replies and the
 * event names the Phone records.
 */
package art.shuoshuo.app

import com.netease.nimlib.sdk.NimCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NimSignInTest {
    private fun launched(listen: Boolean = true): Phone {
        val phone = Phone()
        NimCloud.createAccount("alice", "secret", "Alice", "", "", "")
        phone.launch(listen)
        return phone
    }

    @Test
    fun versionInitAndUnknownMethods() {
        val phone = launched()
        assertTrue((phone.call("nim", "version").value as String).matches(Regex("Android \\S+ - .+")))
        assertEquals(mapOf("success" to true, "data" to mapOf("isInited" to true)), phone.nim("init"))
        assertEquals("notImplemented", phone.call("nim", "fly").kind)
    }

    @Test
    fun eventsBeforeListeningAreFlushedInOrderOnce() {
        val phone = launched(listen = false)
        phone.nim("login", "account" to "alice", "token" to "secret")
        // Events held back before listen() are handed over once, in the order they arose, when
        // listen() is called.
        assertEquals(emptyList<String>(), phone.events)
        phone.listen()
        assertEquals(listOf("onInitialized", "onSyncOK"), phone.eventNames())
    }

    @Test
    fun loginWithPushDeviceThenSyncEventsAndAgainWhenLoggedIn() {
        val phone = Phone()
        NimCloud.createAccount("alice", "secret", "Alice", "", "", "")
        // Only here, where phone("push", "") runs before launch, does login report a non-empty
        // deviceTag and deviceId.
        phone.phone("push", "")
        phone.launch()
        val data = phone.nim("login", "account" to "alice", "token" to "secret").map("data")
        assertEquals(true, data["isLogin"])
        assertEquals("oppo", data["deviceTag"])
        assertTrue((data["deviceId"] as String).isNotEmpty())
        assertEquals(listOf("onInitialized", "onSyncOK"), phone.eventNames())
        // A repeat login still succeeds, since only the token is checked, and it adds one more
        // onSyncOK but no second onInitialized.
        assertEquals(true, phone.nim("login", "account" to "alice", "token" to "secret").map("data")["isLogin"])
        assertEquals(listOf("onInitialized", "onSyncOK", "onSyncOK"), phone.eventNames())
    }

    @Test
    fun loginRefusedWithoutCredentialsOrWithAWrongTokenAndNoPushDevice() {
        val phone = launched()
        val refused = mapOf("success" to false, "data" to mapOf("isLogin" to false))
        assertEquals(refused, phone.nim("login", "account" to "alice"))
        assertEquals(refused, phone.nim("login", "token" to "secret"))
        assertEquals(refused, phone.nim("login", "account" to "alice", "token" to "wrong"))
        val data = phone.nim("login", "account" to "alice", "token" to "secret").map("data")
        assertEquals(mapOf("isLogin" to true, "deviceTag" to "", "deviceId" to ""), data)
    }

    @Test
    fun logoutClearsTheBadgeAndAKickOutIsReported() {
        val phone = signedIn()
        // carol has no account, so NimCloud.account gives an empty one. The text still reaches
        // alice, and her recent contact with carol gets one unread.
        NimCloud.sendText("carol", "alice", "hi")
        phone.idle()
        assertEquals(mapOf("isLogout" to true, "deviceTag" to "", "deviceId" to ""), phone.nim("logout").map("data"))
        phone.run("wait 0")
        assertEquals(0, phone.badge)
        phone.nim("login", "account" to "alice", "token" to "secret")
        // kickOut acts only while the status is LOGINED, so the login just before it must have
        // finished.
        NimCloud.kickOut()
        phone.idle()
        assertEquals(1, phone.eventData("onKickOff").size)
    }
}
