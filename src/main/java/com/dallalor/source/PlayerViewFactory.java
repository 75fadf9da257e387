/*
 * Builds native player views for Flutter: the creation arguments, decoded by the standard message
 * codec, are cast to a string-keyed map and passed with the shared Firebase instance to each new
 * NativePlayerView.
 */
package com.dallalor.source;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class PlayerViewFactory extends PlatformViewFactory {
    Activity activity;
    FirebaseAnalytics analytics;

    public PlayerViewFactory(Activity activity, FirebaseAnalytics analytics) {
        super(StandardMessageCodec.INSTANCE);
        this.analytics = analytics;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Assumes Dart sends a map, and args must not be null because toString is called on it
        // right after.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        Log.e("LABEL 1", args.toString());
        return new NativePlayerView(context, creationParams, analytics);
    }
}
