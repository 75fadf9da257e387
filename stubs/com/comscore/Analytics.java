// Stand-in for comScore (its AAR is an Android-native library that cannot load on the JVM): logs
// each call with what it was given.
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class Analytics {
  private static final Configuration CONFIGURATION = new Configuration();

  public static Configuration getConfiguration() {
    return CONFIGURATION;
  }

  public static void start(Context context) {
    Log.i("comScore", "start " + context.getPackageName());
  }

  public static void notifyViewEvent(Map<String, String> labels) {
    Log.i("comScore", "notifyViewEvent " + labels);
  }
}
