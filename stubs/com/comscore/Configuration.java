// Stand-in for comScore (its AAR is an Android-native library that cannot load on the JVM): logs
// the configuration it is given.
package com.comscore;

import android.util.Log;

public final class Configuration {
  public void addClient(PublisherConfiguration client) {
    Log.i("comScore", "addClient publisherId=" + client.publisherId);
  }

  public void setUsagePropertiesAutoUpdateMode(int mode) {
    Log.i("comScore", "setUsagePropertiesAutoUpdateMode " + mode);
  }
}
