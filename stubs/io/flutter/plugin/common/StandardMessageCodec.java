// Stand-in for the Flutter engine (a host program, not served): names the codec of platform view
// creation params, which reach the factory already decoded here.
package io.flutter.plugin.common;

public class StandardMessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
