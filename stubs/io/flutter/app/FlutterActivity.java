// Stand-in for Flutter's v1 FlutterActivity (Flutter's engine is not served): it starts the engine
// stand-in, lets the Application register its plugins on it and runs no Dart.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;

import java.util.ArrayList;
import java.util.List;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterNativeView view = new FlutterNativeView();
    private final List<ViewDestroyListener> destroyListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getApplication() instanceof PluginRegistrantCallback) {
            ((PluginRegistrantCallback) getApplication()).registerWith(this);
        }
    }

    @Override
    protected void onDestroy() {
        for (ViewDestroyListener listener : destroyListeners) {
            // Listener results are ignored here; in Flutter a true result detaches the native view
            // instead of destroying it.
            listener.onViewDestroy(view);
        }
        super.onDestroy();
    }

    /** The engine's messenger, on which the Flutter side calls methods and listens for events. */
    public BinaryMessenger getMessenger() {
        return messenger;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        // A repeated plugin key gets a fresh registrar here; Flutter throws IllegalStateException.
        return new Registrar() {
            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public String lookupKeyForAsset(String asset, String packageName) {
                return packageName.isEmpty() ? "flutter_assets/" + asset : "flutter_assets/packages/" + packageName + "/" + asset;
            }

            @Override
            public Registrar addViewDestroyListener(ViewDestroyListener listener) {
                destroyListeners.add(listener);
                return this;
            }
        };
    }
}
