// Stand-in for comScore (its AAR is an Android-native library that cannot load on the JVM): logs
// each streaming session call.
package com.comscore.streaming;

import android.util.Log;

public class StreamingAnalytics {
  public void createPlaybackSession() {
    Log.i("comScore", "createPlaybackSession");
  }

  public void notifyPause() {
    Log.i("comScore", "notifyPause");
  }

  public void notifyEnd() {
    Log.i("comScore", "notifyEnd");
  }
}
