// Stand-in for Google Analytics (play-services-analytics-impl is not served): adds the tracking
// id and the screen name to each hit and logs it, where the real tracker sends it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
  private final Map<String, String> fields = new TreeMap<>();

  Tracker(String trackingId) {
    fields.put("&tid", trackingId);
  }

  public void setScreenName(String screenName) {
    fields.put("&cd", screenName);
  }

  public void send(Map<String, String> hit) {
    Map<String, String> sent = new TreeMap<>(fields);
    sent.putAll(hit);
    Log.i("GoogleAnalytics", "hit " + sent);
  }
}
