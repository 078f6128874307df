/*
 * Keeps one shared instance, created on first request with the context given then. If
 * com.coloros.mcssdk.a_2.a(context) returns true, the constructor passes the key, secret and
 * oppoCallback to that library and sets pushChannel to "oppo". registrationId fills in later
 * through the callback, so it can stay empty while pushChannel is already set.
 */
package art.shuoshuo.app.nim

import android.content.Context
import android.util.Log

class PushExpansion private constructor(private val context: Context) {

    companion object Factory {
        private var instance: PushExpansion? = null

        /**
         * Later calls return the existing instance and ignore their context.
         */
        fun getInstance(context: Context): PushExpansion {
            return instance ?: PushExpansion(context).also { instance = it }
        }
    }

    private val tag = "NimSDK Expansion Push"

    var pushChannel = ""
        private set

    private val oppoAppKey = "YOUR_OPPO_APP_KEY"
    private val oppoAppSecret  = "YOUR_OPPO_APP_SECRET"

    var registrationId = ""
        private set

    private val oppoCallback = object : com.coloros.mcssdk.d.b_2() {
        override fun onRegister(code: Int, registerId: String?) {
            super.onRegister(code, registerId)
            // Only code 0 stores the id; any other code just logs it.
            if (code == 0) {
                Log.i(tag, "注册成功 id: $registerId")
                registrationId = registerId!!
            } else {
                Log.i(tag, "注册失败 error: $registerId")
            }
        }
    }

    init {
        if (com.coloros.mcssdk.a_2.a(context)) {
            com.coloros.mcssdk.a_2.c().a(context, oppoAppKey, oppoAppSecret, oppoCallback)
            pushChannel = "oppo"
        }
    }
}
