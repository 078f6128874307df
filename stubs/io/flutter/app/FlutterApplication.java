// Stand-in for Flutter's FlutterApplication (Flutter's engine is not served): a plain android.app.Application.
package io.flutter.app;

import android.app.Application;

/**
 * Unlike Flutter's, onCreate here starts no engine initialization.
 */
public class FlutterApplication extends Application {
}
