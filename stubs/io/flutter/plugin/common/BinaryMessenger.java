// Stand-in for the Flutter engine (a host program, not served): keeps each channel's handler and
// delivers a method call from the Dart side to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /**
   * The Dart side's invokeMethod: the channel's handler takes the call, and an answer that the
   * method is not implemented throws here, as it does in Dart.
   */
  public void invokeMethod(String channel, String method, Object arguments) {
    boolean[] notImplemented = {false};
    handlers.get(channel).onMethodCall(new MethodCall(method, arguments), () -> notImplemented[0] = true);
    if (notImplemented[0]) {
      throw new UnsupportedOperationException("No implementation for " + method + " on " + channel);
    }
  }
}
