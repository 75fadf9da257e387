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
   * method is not implemented throws here, as it does in Dart. So does a handler that returns
   * without replying, as the Dart future would never complete.
   */
  public void invokeMethod(String channel, String method, Object arguments) {
    boolean[] replied = {false};
    boolean[] notImplemented = {false};
    handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        replied[0] = true;
      }

      @Override
      public void notImplemented() {
        notImplemented[0] = true;
      }
    });
    if (notImplemented[0]) {
      throw new UnsupportedOperationException("No implementation for " + method + " on " + channel);
    }
    if (!replied[0]) {
      throw new IllegalStateException("No reply to " + method + " on " + channel);
    }
  }
}
