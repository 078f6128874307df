// Stand-in for Flutter's v1 plugin registry (Flutter's engine is not served).
package io.flutter.plugin.common;

import android.content.Context;

import io.flutter.view.FlutterNativeView;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    /**
     * Unlike Flutter's own Registrar, this stub declares no activity() or textures().
     */
    interface Registrar {
        Context context();

        BinaryMessenger messenger();

        String lookupKeyForAsset(String asset, String packageName);

        Registrar addViewDestroyListener(ViewDestroyListener listener);
    }

    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }

    interface ViewDestroyListener {
        boolean onViewDestroy(FlutterNativeView view);
    }
}
