// Stand-in for the NIM SDK's init options (the SDK's version used here is not served).
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.mixpush.MixPushConfig;

public class SDKOptions {
    public String sdkStorageRootPath;
    public boolean preloadAttach;
    public MixPushConfig mixPushConfig;
    public boolean checkManifestConfig;
}
