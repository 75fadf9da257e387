// Stand-in for the Flutter engine (a host program, not served): a native view embedded in Dart's
// widget tree.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
