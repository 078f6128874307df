/*
 * Handles Flutter method calls on the channel "art.shuoshuo.app.plugin.umeng/method" and passes
 * them to MobclickAgent. It tracks one open page in currentPage, so beginning a page ends the
 * previous one, and ending a page acts only on the open one. Each known method answers true, or
 * the version string for getVersion; unknown methods answer notImplemented.
 */
package art.shuoshuo.app.umeng

import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.utils.UMUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class UmengPlugin(private val registrar: PluginRegistry.Registrar) : MethodChannel.MethodCallHandler {
    private val tag = "UmengPlugin Core"

    /**
     * An empty string means no page is open.
     */
    private var currentPage = ""

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getVersion") {
            result.success("Android ${UMUtils.getAppVersionName(registrar.context())}")
        } else if (call.method == "init") {

            // Umeng is set up in Application, so init only answers true.
            result.success(true)
        } else if (call.method == "beginPageView") {
            // A missing name becomes "none", so unnamed pages are tracked under that name.
            val name = call.argument<String>("name") ?: "none"

            Log.i(tag, call.method + " " + name)

            // With "home" open, beginning "detail" ends "home" and then starts "detail". Beginning
            // "home" again while "home" is open starts it a second time without ending it.
            if (name != currentPage && currentPage != "") {
                //结束上一个页面
                MobclickAgent.onPageEnd(currentPage)
            }

            //开始新页面
            MobclickAgent.onPageStart(name)

            currentPage = name

            result.success(true)
        } else if (call.method == "endPageView") {
            val name = call.argument<String>("name") ?: "none"

            Log.i(tag, call.method + " " + name)

            // Ending a page that is not the open one is ignored, but the call still answers true.
            if (name == currentPage) {
                MobclickAgent.onPageEnd(name);

                currentPage = ""
            }

            result.success(true)
        } else if (call.method == "logEvent") {
            // A missing eventId or label is sent as an empty string.
            val eventId = call.argument<String>("eventId") ?: ""
            val extra = call.argument<String>("label") ?: ""
            MobclickAgent.onEvent(registrar.context(), eventId, extra)

            result.success(true)
        } else if (call.method == "login") {
            val userId = call.argument<String>("userId") ?: ""
            val provider = call.argument<String>("provider") ?: ""

            Log.i(tag, call.method + " " + userId + " " + provider)

            // With no provider, sign-in uses the userId alone; otherwise the provider is passed
            // with it.
            if (provider.isEmpty()) {
                MobclickAgent.onProfileSignIn(userId)
            } else {
                MobclickAgent.onProfileSignIn(provider, userId)
            }

            result.success(true)
        } else if (call.method == "logout") {
            Log.i(tag, call.method)

            MobclickAgent.onProfileSignOff()

            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    companion object {
        @JvmStatic
        fun register(registrar: PluginRegistry.Registrar) {
            val plugin = UmengPlugin(registrar)
            MethodChannel(registrar.messenger(), "art.shuoshuo.app.plugin.umeng/method").setMethodCallHandler(plugin)
        }
    }
}
