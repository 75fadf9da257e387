// Stand-in for the Flutter engine (a host program, not served): creates a platform view of a
// registered type when the Dart side asks for one, and disposes it.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
  private final Context context;
  private final PlatformViewRegistry registry = new PlatformViewRegistry();
  private final Map<Integer, PlatformView> views = new HashMap<>();

  public PlatformViewsController(Context context) {
    this.context = context;
  }

  public PlatformViewRegistry getRegistry() {
    return registry;
  }

  public PlatformView createView(int viewId, String viewType, Object creationParams) {
    PlatformView view = registry.factories.get(viewType).create(context, viewId, creationParams);
    views.put(viewId, view);
    return view;
  }

  public void disposeView(int viewId) {
    views.remove(viewId).dispose();
  }
}
