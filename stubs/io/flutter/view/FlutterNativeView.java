// Stand-in for Flutter's native view (Flutter's engine is not served): it renders nothing.
package io.flutter.view;

public class FlutterNativeView {
}
