package com.dallalor.source;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import syncbak.SyncbakServer;

/** Starts the app with a Syncbak stand-in and a stream that never answers, and makes player views. */
public abstract class PlayerViewTestBase {
  static final String API_KEY = "wdal-api-key";
  static final String SECRET = "a-shared-secret-of-at-least-32-bytes";
  static final String VAST_TAG = "https://ads.example/vast?iu=/wdal/live&correlator=[timestamp]";

  SyncbakServer syncbak;
  ActivityController<MainActivity> controller;
  private ServerSocket silentStream;
  private int viewsCreated;
  String streamUrl;

  @Before
  public void start() throws IOException {
    syncbak = new SyncbakServer(API_KEY, SECRET);
    SyncbakAPIHelper.Companion.setGraphqlUrl(syncbak.url());
    // A stream server that never answers keeps the player buffering.
    silentStream = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    streamUrl = "http://127.0.0.1:" + silentStream.getLocalPort() + "/live.m3u8?channel=7";
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  @After
  public void stop() throws IOException, InterruptedException {
    // Each view's first ad context request reaches the stand-in before it stops, so none is left
    // to reach the next test's.
    waitUntil(() -> syncbak.adContexts.size() + syncbak.refused.size() >= viewsCreated);
    syncbak.stop();
    silentStream.close();
  }

  /** Waits up to ten seconds for what another thread does. */
  static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      Thread.sleep(25);
    }
  }

  /** The creation params the Dart side sends; onNow and onNext are left out when null. */
  Map<String, Object> params(String rdpValue, String idfa, Map<String, Object> onNow, Map<String, Object> onNext) {
    Map<String, Object> dataSource = new HashMap<>();
    dataSource.put("title", "WDAL Live");
    dataSource.put("id", 42);
    dataSource.put("streamUrl", streamUrl);
    dataSource.put("onNow", onNow);
    dataSource.put("onNext", onNext);
    Map<String, Object> android = new HashMap<>();
    android.put("dataSource", dataSource);
    android.put("channelId", "7");
    android.put("rdpValue", rdpValue);
    android.put("vastTag", VAST_TAG);
    android.put("apiKey", API_KEY);
    android.put("secret", SECRET);
    android.put("appName", "WDAL News");
    android.put("packageName", "com.dallalor.source");
    android.put("version", "5.1.0");
    android.put("deviceId", "device-1");
    android.put("idfa", idfa);
    Map<String, Object> params = new HashMap<>();
    params.put("android_params", android);
    return params;
  }

  static Map<String, Object> programme(String title, String startTime) {
    Map<String, Object> programme = new HashMap<>();
    programme.put("title", title);
    programme.put("startTime", startTime);
    return programme;
  }

  /** Creates a view; the views of a test are numbered from 1. */
  NativePlayerView create(Map<String, Object> params) {
    viewsCreated++;
    return (NativePlayerView) controller.get().getFlutterEngine().getPlatformViewsController()
        .createView(viewsCreated, "<platform-view-type>", params);
  }
}
