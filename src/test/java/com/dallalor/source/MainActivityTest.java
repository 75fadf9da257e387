/*
 * Robolectric tests that drive MainActivity the way its Dart side does, through calls on the
 * "com.dallalor.source/nativeCalls" channel, and check the results in two places. One is the log
 * entries that the comScore and Google Analytics stubs write to ShadowLog; the other is the
 * intents the activity starts. Each test gets a new, fully set-up activity from start(). call()
 * turns alternating keys and values into the argument map before the call is made. The only call
 * made directly on the activity is trackEvent.
 */
package com.dallalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;

  @Before
  public void start() {
    // setup() takes the activity through its whole start-up lifecycle, so comScore setup, resource
    // reads and view factory registration have all happened before any test runs.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** The Dart side's call on the app's channel. */
  private void call(String method, Object... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    // Arguments are read as key, value pairs. An odd count throws at i + 1, and a key that is not
    // a String throws ClassCastException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    // A method the activity does not handle comes back here as an UnsupportedOperationException,
    // as unknownCallIsNotImplemented shows.
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .invokeMethod("com.dallalor.source/nativeCalls", method, arguments);
  }

  /**
   * Gives the newest message under the tag. If nothing was logged under it, get(-1) throws.
   */
  private static String lastLog(String tag) {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
    return logs.get(logs.size() - 1).msg;
  }

  @Test
  public void startConfiguresComScoreReadsResourcesAndRegistersThePlayerView() {
    // The list's toString joins every entry, so contains() matches a substring of any one of the
    // logged calls.
    String comScore = ShadowLog.getLogsForTag("comScore").toString();
    assertTrue(comScore.contains("addClient publisherId=YOUR_COMSCORE_PUBLISHER_ID"));
    assertTrue(comScore.contains("setUsagePropertiesAutoUpdateMode 20500"));
    assertTrue(comScore.contains("start com.dallalor.source"));
    // Both are static fields filled in during start-up.
    assertEquals("WDAL", MainActivity.callLetters);
    assertEquals("", MainActivity.licenseKey);
    PlatformViewFactory other = new PlayerViewFactory(activity, null);
    // registerViewFactory returns false when the type is already taken, so false proves the
    // activity registered its own factory under this type.
    assertFalse(activity.getFlutterEngine().getPlatformViewsController().getRegistry()
        .registerViewFactory("<platform-view-type>", other));
  }

  @Test
  public void trackScreenSendsAScreenViewForTheConfiguredTracker() {
    // configureGA must come first, because it creates the tracker that the later track calls send
    // through.
    call("configureGA", "gaID", "UA-1234-1");
    call("trackScreen", "trackerString", "Weather");
    // The stub Tracker merges its fields with the hit in a TreeMap, so the keys print sorted: &cd,
    // &t, &tid.
    assertEquals("hit {&cd=Weather, &t=screenview, &tid=UA-1234-1}", lastLog("GoogleAnalytics"));
  }

  @Test
  public void trackNotificationLabelsByPushType() {
    call("configureGA", "gaID", "UA-1234-1");
    // pushType picks the label. With "sid" the label is urlValue, with "mn" it is moduleName, and
    // with any other type it is pushTitle plus " (no_link)". The value is 1 in each case.
    call("trackNotification", "urlValue", "https://wdal.example/story", "pushType", "sid",
        "pushTitle", "Storm", "moduleName", "News");
    assertTrue(lastLog("GoogleAnalytics").contains(
        "&ea=opened, &ec=push_alert, &el=https://wdal.example/story, &ev=1, &t=event"));
    call("trackNotification", "urlValue", "", "pushType", "mn", "pushTitle", "Storm", "moduleName", "News");
    assertTrue(lastLog("GoogleAnalytics").contains("&el=News, &ev=1"));
    call("trackNotification", "urlValue", "", "pushType", "other", "pushTitle", "Storm", "moduleName", "News");
    assertTrue(lastLog("GoogleAnalytics").contains("&el=Storm (no_link), &ev=1"));
  }

  @Test
  public void trackNativeAdAndTrackEventSendEvents() {
    call("configureGA", "gaID", "UA-1234-1");
    call("trackNativeAd", "nativeAdID", "ad-9");
    assertTrue(lastLog("GoogleAnalytics").contains("&ea=viewed, &ec=native_ad, &el=ad-9, &ev=0, &t=event"));
    activity.trackEvent("video", "play", "live", 3);
    assertTrue(lastLog("GoogleAnalytics").contains("&ea=play, &ec=video, &el=live, &ev=3, &t=event"));
  }

  @Test
  public void openWeatherLaunchesTheInstalledAppElseOpensTheStore() {
    // These lines register an installed app with a MAIN/LAUNCHER filter, so the package manager
    // reports a launchable activity for com.weather.app.
    ComponentName weather = new ComponentName("com.weather.app", "com.weather.app.Main");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(weather);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(weather, launcher);

    // packageId is a store URL. The activity takes its id parameter, com.weather.app, without the
    // &hl=en, and launches that installed app.
    call("openWeather", "packageId", "https://play.google.com/store/apps/details?id=com.weather.app&hl=en");
    assertEquals(weather, shadowOf(activity).getNextStartedActivity().getComponent());

    String store = "https://play.google.com/store/apps/details?id=com.other.weather";
    // com.other.weather is not installed, so the activity instead opens the full store URL with
    // ACTION_VIEW.
    call("openWeather", "packageId", store);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse(store), opened.getData());
  }

  @Test
  public void unknownCallIsNotImplemented() {
    assertThrows(UnsupportedOperationException.class, () -> call("shareStory", "id", "1"));
  }
}
