/*
 * Runs a push through OneSignal from start to end: OneSignal is started on the Robolectric
 * application, an FCM-style broadcast is sent, and the NotificationManager shadow is polled until
 * a notification is posted. The tests then check what the notification extension changed: the
 * large icon, the white accent colour and the raw "push" sound. The second test swaps OneSignal's
 * static received-notification handler through reflection, so the extension sees a package with no
 * sound resource. It puts the original handler back afterwards.
 */
package com.dallalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneSignalNotificationServiceExtensionTest {
  private Application app;

  @Before
  public void startOneSignal() {
    app = RuntimeEnvironment.getApplication();
    // Robolectric leaves processName null, and WorkManager ignores work from such a process.
    app.getApplicationInfo().processName = app.getPackageName();
    // DEBUG logging goes to logcat, where ShadowLog captures the lines the sound check reads, and
    // on-screen alerts are off.
    OneSignal.setLogLevel(OneSignal.LOG_LEVEL.DEBUG, OneSignal.LOG_LEVEL.NONE);
    OneSignal.initWithContext(app);
    OneSignal.setAppId("5eb5a37e-b458-11e3-ac11-000c2940e62c");
  }

  /** Delivers a push as FCM does, and gives the notification that is shown for it. */
  private Notification push() throws InterruptedException {
    // The custom payload's "i" is a fresh random UUID, so each push carries a different
    // notification id.
    app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .setPackage(app.getPackageName())
        .putExtra("from", "1234567890")
        .putExtra("custom", "{\"i\":\"" + UUID.randomUUID() + "\"}")
        .putExtra("title", "WDAL Weather")
        .putExtra("alert", "Storm warning until 9 PM"));

    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    // OneSignal does its work off the main thread. Each round moves the looper on 100 ms and
    // sleeps 50 ms, for at most 100 rounds.
    for (int i = 0; i < 100 && posted.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
      posted = shadowOf(notifications).getAllNotifications();
    }
    // If nothing was posted by then, get(0) throws and the test fails.
    return posted.get(0);
  }

  @Test
  public void aPushIsShownWithTheLargeIconTheCustomSoundAndWhite() throws InterruptedException {
    Notification notification = push();
    assertEquals("WDAL Weather", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Storm warning until 9 PM", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNotNull(notification.getLargeIcon());
    // The colour the extension set on the notification must be white.
    assertEquals(Color.WHITE, notification.color);
    // From Android 8 the channel plays the sound, so NotificationCompat leaves it out of the posted
    // notification; OneSignal records the sound the extension set on the job it shows.
    int push = app.getResources().getIdentifier("push", "raw", app.getPackageName());
    // The trailing comma pins the whole resource id, so for example id 12 cannot match 123.
    assertTrue(ShadowLog.getLogsForTag("OneSignal").stream().anyMatch(log -> log.msg.contains(
        "overriddenSound=android.resource://com.dallalor.source/" + push + ",")));
  }

  @Test
  public void withoutAPushSoundThePushIsStillShownWithTheLargeIcon() throws Exception {
    // The extension is handed a context whose package has no raw "push" resource.
    Field handler = OneSignal.class.getDeclaredField("remoteNotificationReceivedHandler");
    handler.setAccessible(true);
    // The original handler is saved so the finally block can restore it for the tests that follow.
    Object extension = handler.get(null);
    // The replacement passes each event to a new extension, with a context whose package name has
    // no raw "push" resource.
    handler.set(null, (OneSignal.OSRemoteNotificationReceivedHandler) (context, event) ->
        new OneSignalNotificationServiceExtension().remoteNotificationReceived(new ContextWrapper(context) {
          @Override
          public String getPackageName() {
            return "com.dallalor.nosound";
          }
        }, event));
    try {
      // The notification is still posted, with its large icon, even though no sound was found.
      assertNotNull(push().getLargeIcon());
    } finally {
      handler.set(null, extension);
    }
  }
}
