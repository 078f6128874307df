// Stand-in for the OPPO push SDK's push manager, under the name the code gives it (the push service is
// not served and not rebuilt): a phone has the service when the package com.coloros.mcs is installed,
// and registering issues an id for that app and device.
package com.coloros.mcssdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.coloros.mcssdk.d.c_2;

import java.util.UUID;

public class a_2 {
    private static final a_2 manager = new a_2();

    /** Whether this phone has the push service. */
    public static boolean a(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.coloros.mcs", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static a_2 c() {
        return manager;
    }

    /** Registers the app; the callback gets code 0 and the registration id later on the main thread. */
    public void a(Context context, String appKey, String appSecret, c_2 callback) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
                callback.onRegister(-1, "missing app key or secret");
            } else {
                // Here the id comes only from the key, package and device id, so equal inputs give
                // equal ids; the real push SDK gets its id from its service.
                callback.onRegister(0, UUID.nameUUIDFromBytes((appKey + "/" + context.getPackageName() + "/" + device).getBytes()).toString());
            }
        });
    }
}
