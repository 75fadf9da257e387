/*
 * Bridges a Flutter UI to native Android analytics and app launching. Dart calls arrive on one
 * method channel and are routed by name to Google Analytics helpers or to an app-launch step.
 * Every helper writes through the static tracker, so "configureGA" has to be called before any
 * tracking call. Engine setup also starts comScore, reads two string resources and registers the
 * native player view factory, and lifecycle hooks stop or pause the native player.
 */
package com.dallalor.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity  extends FlutterFragmentActivity {
  private Context context;
  private Activity activity;
  /**
   * The Dart side must use exactly this channel name to reach the handler below.
   */
  private static final String CHANNEL = "com.dallalor.source/nativeCalls";

  /**
   * Static and null until configureGA runs, and every tracking method dereferences it.
   */
  public static Tracker mTracker;
  public static String callLetters = null;
  public static String licenseKey = null;

  private SharedPreferences.Editor edit;
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);

    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

  // context has to be set here because the resource lookups further down go through it.
  context = this;
  activity = activity;

    // Each branch answers exactly once, either with success(null) after its work or with
    // notImplemented; an exception inside a branch, such as a tracking call made before
    // "configureGA", skips the success call.
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
        .setMethodCallHandler(
            (call, result) -> {
              if (call.method.equals("trackScreen")) {
                trackScreen(call.argument("trackerString"));
                result.success(null);
              }
              else if (call.method.equals("trackNotification")){
                trackNotification(
                    call.argument("urlValue"),
                    call.argument("pushType"),
                    call.argument("pushTitle"),
                    call.argument("moduleName")
                );
                result.success(null);
              } else if (call.method.equals("trackNativeAd")){
                trackNativeAd(call.argument("nativeAdID"));
                result.success(null);
              } else if (call.method.equals("configureGA")) {
                configureGA(call.argument("gaID"));
                result.success(null);
              } else if (call.method.equals("openWeather")) {
                // The package name is taken from the "id" query parameter of the store URL
                String packageID = call.argument("packageId").toString().split("[?&]id=")[1].split("&")[0];
                // The split keeps the text between "id=" and the next "&", so a store URL ending
                // in "?id=a.b.c&hl=en" yields "a.b.c"; a URL without an id parameter makes the [1]
                // index throw.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageID);
                if(launchIntent != null)
                  startActivity(launchIntent);//null pointer check in case package name was not found
                else {
                  // With no installed app for that package, the whole original string is opened
                  // with a view intent instead.
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(call.argument("packageId").toString())));
                }
                result.success(null);
              }
              else {
                result.notImplemented();
              }
            });

    // Initialize Comscore analytics
    PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
        .publisherId("YOUR_COMSCORE_PUBLISHER_ID")
        .build();
    Analytics.getConfiguration().addClient(publisherConfiguration);
    Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20500);
    Analytics.start(this);

    callLetters = context.getResources().getString(R.string.call_letters);
    licenseKey = context.getResources().getString(R.string.jwLicenseKey);

    // The factory receives the Firebase instance obtained above, so this registration has to stay
    // after getInstance.
    flutterEngine
        .getPlatformViewsController()
        .getRegistry()
        .registerViewFactory("<platform-view-type>", new PlayerViewFactory(this, mFirebaseAnalytics));

  }

  public void configureGA(String gaID) {
    // Replaces any earlier tracker, so calling it again sends all later hits to the new ID.
    mTracker = GoogleAnalytics.getInstance(this).newTracker(gaID);
  }

  /**
   * The screen name stays set on the shared tracker after this hit is sent.
   */
  public void trackScreen(String trackString){
    Log.e("GDM", "This is the trackerString " + trackString.toString());

    mTracker.setScreenName(trackString);
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

  }

  /**
   * The label depends on pushType: "sid" uses urlValue, "mn" or "mc" use moduleName, and anything
   * else uses the title plus " (no_link)", so title "Storm" gives "Storm (no_link)". A null
   * pushType throws on equals.
   */
  public void trackNotification(String urlValue, String pushType, String title, String moduleName) {
    if (pushType.equals("sid")) {
      Log.e("GDM TRACK NOTIFICATION", "This is the trackerString " + urlValue);
      mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("push_alert")
          .setAction("opened")
          .setLabel(urlValue)
          .setValue(1)
          .build());
    } else if (pushType.equals("mn") || pushType.equals("mc")) {
      Log.e("GDM TRACK NOTIFICATION", "Tracking module " + moduleName);
      mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("push_alert")
          .setAction("opened")
          .setLabel(moduleName)
          .setValue(1)
          .build());
    } else {
      Log.e("GDM TRACK NOTIFICATION", "No trackerString, but here's the push title: " + title);
      mTracker.send(new HitBuilders.EventBuilder()
          .setCategory("push_alert")
          .setAction("opened")
          .setLabel(title + " (no_link)")
          .setValue(1)
          .build());
    }
  }

  /**
   * Ad views are sent with value 0, unlike the value 1 used for opened pushes.
   */
  public void trackNativeAd(String nativeAdID) {
    Log.e("GDM TRACK NATIVE AD", "Got native ad: " + nativeAdID);
    mTracker.send(new HitBuilders.EventBuilder()
        .setCategory("native_ad")
        .setAction("viewed")
        .setLabel(nativeAdID)
        .setValue(0)
        .build());
  }

  public void trackEvent(String category, String action, String label, int value) {
    mTracker.send(new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .setLabel(label)
        .setValue(value)
        .build());
  }

  // Stop or pause the native player when the activity stops or the user navigates back.

  @Override
  protected void onStop() {
    // The player is touched only when its static reference is set, and the base class still
    // finishes stopping.
    if (NativePlayerView.player != null)
      NativePlayerView.Companion.onStop();
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    // Back pauses rather than stops the player, and super still runs the normal back navigation.
    if (NativePlayerView.player != null)
      NativePlayerView.Companion.onPause();

    super.onBackPressed();
  }
}
