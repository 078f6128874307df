/*
 * Signs alice in and checks that the manifest's Application runs, that NIM storage ends in a nim
 * folder, that both method channels answer, and that the initialized event named the market.
 */
package art.shuoshuo.app

import com.netease.nimlib.sdk.NIMClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startedAppAnswersOnBothChannelsWithTheManifestChannel() {
        val phone = signedIn()
        assertTrue(phone.app is Application)
        assertTrue(NIMClient.getOptions().sdkStorageRootPath.endsWith("/nim"))
        assertEquals(true, phone.nim("init").map("data")["isInited"])
        assertEquals("Android 1.0", phone.call("umeng", "getVersion").value)
        // The APK holds no Walle channel, so the market is the UMENG_CHANNEL meta-data.
        assertEquals(listOf(mapOf("market" to "official")), phone.eventData("onInitialized"))
    }
}
