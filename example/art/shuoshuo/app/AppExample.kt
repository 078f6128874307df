/*
 * Reads a calls script line by line, from the calls system property or else the sample file, and
 * hands each line to a Phone that echoes every step while it drives the launched app.
 */
package art.shuoshuo.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: the Application is created as the manifest names it, then a calls script plays the
 * Flutter side, the other users and the phone, printing every reply and event. Not one of the tests:
 * mvn -q test -Dtest=AppExample -Dcalls=example/sample.calls
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val phone = Phone(echo = true)
        File(System.getProperty("calls") ?: "example/sample.calls").forEachLine { phone.run(it) }
    }
}
