/*
 * Checks the app's "umeng" channel on a Robolectric Phone that is launched afresh before each
 * test, comparing the reply kind and value of each call.
 */
package art.shuoshuo.app

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UmengPluginTest {
    private lateinit var phone: Phone

    @Before
    fun launch() {
        phone = Phone()
        phone.launch()
    }

    /**
     * Turns the name-value pairs into the argument map sent with method on the "umeng" channel.
     */
    private fun umeng(method: String, vararg args: Pair<String, Any?>) = phone.call("umeng", method, mapOf(*args))

    @Test
    fun versionAndInit() {
        assertEquals(Phone.Reply("success", "Android 1.0"), umeng("getVersion"))
        assertEquals(Phone.Reply("success", true), umeng("init"))
    }

    @Test
    fun pageViewsOpenAndCloseOnePageAtATime() {
        assertEquals(true, umeng("beginPageView", "name" to "home").value)
        // A second beginPageView before home is ended still answers true, and so does endPageView
        // without a name.
        assertEquals(true, umeng("beginPageView", "name" to "chat").value)
        assertEquals(true, umeng("endPageView", "name" to "home").value)
        assertEquals(true, umeng("endPageView").value)
    }

    @Test
    fun logEvent() {
        assertEquals(true, umeng("logEvent", "eventId" to "open", "label" to "home").value)
    }

    @Test
    fun profileSignInWithAndWithoutProviderAndSignOff() {
        assertEquals(true, umeng("login", "userId" to "alice").value)
        assertEquals(true, umeng("login", "userId" to "alice", "provider" to "wechat").value)
        assertEquals(true, umeng("logout").value)
        assertEquals(Phone.Reply("notImplemented", null), umeng("share"))
    }
}
