/*
 * Tests NativePlayerView instances that the base class creates through the engine's platform view
 * controller, playing a stream server that never answers, so playback stays in buffering. They
 * check the media item's stream URI and ad tag, the comScore session logs, what back and stop do,
 * and that disposing a view releases its own player. NativePlayerView.player is static and points
 * at the player of the view created most recently.
 */
package com.dallalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugin.platform.PlatformViewsController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerViewTest extends PlayerViewTestBase {
  @Test
  public void viewPlaysTheStreamWithTheNonceAndTheAdTag() {
    create(params("1", "ad-id", null, null));
    // Running the main looper lets the player setup that waits on the nonce task's callback
    // finish.
    shadowOf(Looper.getMainLooper()).idle();

    MediaItem.LocalConfiguration item = NativePlayerView.player.getMediaItemAt(0).localConfiguration;
    String uri = item.uri.toString();
    // The nonce is added as u_paln with "&", because the stream URL already holds "?channel=7".
    assertTrue(uri, uri.startsWith(streamUrl + "&u_paln="));
    String nonce = uri.substring((streamUrl + "&u_paln=").length());
    assertTrue(nonce.length() > 0);
    String adTag = item.adsConfiguration.adTagUri.toString();
    // [timestamp] becomes a six-digit correlator that does not start with 0. rdp=1 appears only
    // because rdpValue is "1", and the same nonce follows it.
    assertTrue(adTag, adTag.matches("https://ads\\.example/vast\\?iu=/wdal/live&correlator=[1-9][0-9]{5}"
        + "&rdp=1&u_paln=" + nonce));
    assertEquals(Player.STATE_BUFFERING, NativePlayerView.player.getPlaybackState());
    assertTrue(NativePlayerView.player.getPlayWhenReady());

    String labels = ShadowLog.getLogsForTag("comScore").toString();
    assertTrue(labels.contains("createPlaybackSession"));
    // (?s) lets .* run across the newlines between log entries.
    assertTrue(labels, labels.matches("(?s).*notifyViewEvent \\{.*"));
    for (String label : new String[] {"ns_st_ci=42", "ns_st_pr=WDAL Live", "ns_st_ep=WDAL Live", "ns_st_st=WDAL", "c3=WDAL"}) {
      assertTrue(label, labels.contains(label));
    }
  }

  @Test
  public void withoutANonceThePlainStreamPlaysAndOnlyRdpOneAddsTheFlag() {
    NativePlayerView view = create(params("0", "ad-id", null, null));
    // Calling onFailure directly stands for a failed nonce load. The inner class needs the view
    // instance, hence view.new.
    view.new NonceCallbackImpl().onFailure(new Exception("no nonce"));

    MediaItem.LocalConfiguration item = NativePlayerView.player.getMediaItemAt(0).localConfiguration;
    assertEquals(streamUrl, item.uri.toString());
    String adTag = item.adsConfiguration.adTagUri.toString();
    // With rdpValue "0" and no nonce, the ad tag keeps only the correlator.
    assertTrue(adTag, adTag.matches("https://ads\\.example/vast\\?iu=/wdal/live&correlator=[1-9][0-9]{5}"));
  }

  @Test
  public void backPausesAndStopEndsThePlayback() {
    create(params("0", "ad-id", null, null));
    shadowOf(Looper.getMainLooper()).idle();

    // After back, the player is idle and comScore has logged notifyPause.
    controller.get().onBackPressed();
    assertEquals(Player.STATE_IDLE, NativePlayerView.player.getPlaybackState());
    assertTrue(ShadowLog.getLogsForTag("comScore").toString().contains("notifyPause"));

    // The player is prepared again so that stop is shown to end playback on its own, logging
    // notifyEnd.
    NativePlayerView.player.prepare();
    assertEquals(Player.STATE_BUFFERING, NativePlayerView.player.getPlaybackState());
    controller.pause().stop();
    assertEquals(Player.STATE_IDLE, NativePlayerView.player.getPlaybackState());
    assertTrue(ShadowLog.getLogsForTag("comScore").toString().contains("notifyEnd"));
  }

  @Test
  public void disposeReleasesThatViewsPlayerAndEndsItsPulse() {
    create(params("0", "ad-id", null, null));
    shadowOf(Looper.getMainLooper()).idle();
    // The first player is kept here, because the second create replaces the static field.
    ExoPlayer first = NativePlayerView.player;
    create(params("0", "ad-id", null, null));
    shadowOf(Looper.getMainLooper()).idle();

    PlatformViewsController views = controller.get().getFlutterEngine().getPlatformViewsController();
    // View ids count from 1, so disposing view 1 releases only the first view's player.
    views.disposeView(1);
    assertTrue(first.isReleased());
    assertFalse(NativePlayerView.player.isReleased());

    views.disposeView(2);
    assertTrue(NativePlayerView.player.isReleased());
    // The FireBaseTimer log is counted, then five seconds are run on the looper. No new entries
    // show that the disposed view's pulse timer has stopped.
    int pulses = ShadowLog.getLogsForTag("FireBaseTimer").size();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(pulses, ShadowLog.getLogsForTag("FireBaseTimer").size());
  }
}
