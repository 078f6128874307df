/*
 * Sets up the app process at startup: onCreate first configures the NIM instant messaging SDK and
 * then starts Umeng analytics. NIM gets vendor push settings, a storage root under a cache
 * directory, and, only in the main process, a status bar notification config with badges on. The
 * Umeng channel comes from WalleChannelReader, with manifest meta-data as a fallback. registerWith
 * hands Flutter's plugin registry to the generated registrant.
 */
package art.shuoshuo.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import com.meituan.android.walle.WalleChannelReader
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.StatusBarNotificationConfig
import com.netease.nimlib.sdk.mixpush.MixPushConfig
import com.netease.nimlib.sdk.util.NIMUtil
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.IOException

class Application : FlutterApplication(), PluginRegistry.PluginRegistrantCallback {

    override fun onCreate() {
        super.onCreate()

        // 配置nim sdk
        configureNim()

        // 开始统计
        initUmeng()
    }

    override fun registerWith(registry: PluginRegistry) {
        GeneratedPluginRegistrant.registerWith(registry)
    }

    private fun configureNim() {
        // 第三方推送配置
        val mixPushConfig = MixPushConfig()
        mixPushConfig.xmAppId = "YOUR_XIAOMI_APP_ID"
        mixPushConfig.xmAppKey = "YOUR_XIAOMI_APP_KEY"
        mixPushConfig.xmCertificateName = "xiaomi"

        mixPushConfig.hwCertificateName = "huawei"
        mixPushConfig.mzAppId = "YOUR_MEIZU_APP_ID"
        mixPushConfig.mzAppKey = "YOUR_MEIZU_APP_KEY"
        mixPushConfig.mzCertificateName = "meizu"

        // 配置保存图片，文件，log等数据的目录
        val sdkOptions = SDKOptions()

        // 如果将新消息通知提醒托管给SDK完成，需要添加以下配置。否则无需设置。
        val config = StatusBarNotificationConfig()

        // 设置未读消息是否显示角标
        config.showBadge = true;

        // The storage root is the directory from getCachePath plus "/nim", for example "<external
        // cache dir>/nim".
        sdkOptions.sdkStorageRootPath = getCachePath(this) + "/nim"
        sdkOptions.preloadAttach = true
        sdkOptions.mixPushConfig = mixPushConfig
        sdkOptions.checkManifestConfig = true
        // No login info is passed here, so init only configures the SDK with sdkOptions.
        NIMClient.init(this, null, sdkOptions)

        // The notification config is applied only in the main process; other processes of the app
        // skip it.
        if (NIMUtil.isMainProcess(this)) {
            Log.i("Main", "true")
            NIMClient.updateStatusBarNotificationConfig(config)
        }
    }

    /**
     * Prefers the canonical path of the external cache dir. If that dir is null, an IOException is
     * thrown or the path is empty, it falls back to external storage plus the package name, for
     * example "<external storage>/art.shuoshuo.app".
     */
    private fun getCachePath(context: Context): String {
        var directoryPath = ""
        try {
            if (context.externalCacheDir != null) {
                directoryPath = context.externalCacheDir.canonicalPath
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (TextUtils.isEmpty(directoryPath)) {
            directoryPath = Environment.getExternalStorageDirectory().path + "/" + context.packageName
        }
        Log.i("Main", directoryPath)
        return directoryPath
    }

    private fun initUmeng() {
        // The channel from WalleChannelReader wins. The UMENG_CHANNEL manifest meta-data is used only
        // when it gives null or an empty string.
        var channel = WalleChannelReader.getChannel(this)
        if (channel.isNullOrEmpty()) {
            val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // getString gives null when the key is absent, and that null channel is then passed to
            // UMConfigure.init.
            channel = ai.metaData.getString("UMENG_CHANNEL")
        }
        Log.i("main", "channel " + channel)

        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, null)

        /**
         * 设置组件化的Log开关
         */
        UMConfigure.setLogEnabled(false)
        /**
         * 设置是否对日志信息进行加密
         */
        UMConfigure.setEncryptEnabled(true)

        /**
         * 设置页面采集模式
         */
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }
}
