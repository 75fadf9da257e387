/*
 * Tests SyncbakAPIHelper through player views created against the base class's local Syncbak
 * server. They cover the ad context fields, built from GPP preferences and the view's params; a
 * refused request with a wrong secret that still lets playback go on; repeating the request every
 * ten minutes until the activity stops; the claims and lifetimes of the signed JWTs; and how the
 * programme title is picked from the data source or from a fetched schedule. The base class waits
 * for each view's first ad context before it stops the server.
 */
package com.dallalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SyncbakAPIHelperTest extends PlayerViewTestBase {
  /** Waits until the stand-in has accepted count ad contexts, and gives the last. */
  private Map<String, String> adContext(int count) throws InterruptedException {
    // waitUntil gives up silently after about ten seconds. The assert then fails if fewer contexts
    // arrived, or if more did.
    waitUntil(() -> syncbak.adContexts.size() >= count);
    assertEquals(count, syncbak.adContexts.size());
    return syncbak.adContexts.get(count - 1);
  }

  private static Jws<Claims> verified(String token) {
    // The HMAC key is the shared secret. Parsing throws on a bad signature or an expired token,
    // which fails the test.
    return Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(SECRET.getBytes(StandardCharsets.UTF_8)))
        .build().parseClaimsJws(token);
  }

  private static String minutesFromNow(int minutes) {
    // Gives an ISO-8601 UTC time, for example 30 minutes ago when minutes is -30.
    return OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(minutes).toString();
  }

  @Test
  public void viewCreationSendsTheSignedAdContextWithGppValues() throws Exception {
    // commit() writes the IAB GPP keys synchronously, so they are present before the view reads
    // them.
    PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
        .putString("IABGPP_HDR_GppString", "DBABMA~CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA")
        .putString("IABGPP_GppSID", "2").commit();
    create(params("0", "ad-id-1", null, null));

    Map<String, String> sent = adContext(1);
    assertEquals("7", sent.get("liveChannelId"));
    assertEquals("ANDROID", sent.get("appPlatform"));
    assertEquals("WDAL News", sent.get("appName"));
    assertEquals("5.1.0", sent.get("appVersion"));
    assertEquals("DBABMA~CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA", sent.get("gppString"));
    assertEquals("2", sent.get("gppSectionId"));
    assertEquals("ad-id-1", sent.get("advertiserId"));
    // isPrivate is "false" because an advertiser id was given.
    assertEquals("false", sent.get("isPrivate"));
  }

  @Test
  public void anEmptyOrMissingAdvertiserIdSendsAPrivateContext() throws Exception {
    // With an empty idfa, advertiserId is sent empty and the context is marked private. No GPP
    // preferences are set, so gppString is empty too.
    create(params("0", "", null, null));

    Map<String, String> sent = adContext(1);
    assertEquals("", sent.get("advertiserId"));
    assertEquals("true", sent.get("isPrivate"));
    assertEquals("", sent.get("gppString"));

    Map<String, Object> params = params("0", null, null, null);
    ((Map<String, Object>) params.get("android_params")).remove("idfa");
    create(params);
    sent = adContext(2);
    assertEquals("", sent.get("advertiserId"));
    assertEquals("true", sent.get("isPrivate"));
  }

  @Test
  public void aWrongSecretIsRefusedAndTheAppGoesOn() throws Exception {
    Map<String, Object> params = params("0", "ad-id-1", null, null);
    ((Map<String, Object>) params.get("android_params")).put("secret", "not-the-shared-secret-but-32-bytes-long");
    create(params);

    // The request runs off the main thread, so the test waits for the GDM error log.
    waitUntil(() -> !ShadowLog.getLogsForTag("GDM").isEmpty());
    assertTrue(ShadowLog.getLogsForTag("GDM").get(0).msg.startsWith(
        "There was an error in SendAdContext. IO: Server returned HTTP response code: 401"));
    assertEquals(1, syncbak.refused.size());
    assertTrue(syncbak.adContexts.isEmpty());
    // After the looper runs, the player has its one media item, so the refused ad context did not
    // block playback.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, NativePlayerView.player.getMediaItemCount());
  }

  @Test
  public void theAdContextIsSentAgainEveryTenMinutesUntilTheActivityStops() throws Exception {
    create(params("0", "ad-id-1", null, null));
    adContext(1);

    // The repeat is scheduled on the main looper. Running it a second past ten minutes triggers
    // the second send.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
    adContext(2);

    // After stop, another ten minutes of looper time and a real half-second sleep, which gives any
    // background send time to arrive, still leave the count at 2.
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
    Thread.sleep(500);
    assertEquals(2, syncbak.adContexts.size());
  }

  @Test
  public void tokensCarryTheirClaimsAndTheBodyHash() {
    create(params("0", "ad-id-1", null, null));

    // The token uses the key, secret and app details from the params of the view just created.
    Jws<Claims> api = verified(SyncbakAPIHelper.Companion.getAPIToken());
    assertEquals(API_KEY, api.getHeader().getKeyId());
    Claims claims = api.getBody();
    assertEquals("device-1", claims.get("deviceId"));
    assertEquals("WDAL News", claims.get("appName"));
    assertEquals("5.1.0", claims.get("appVersion"));
    assertEquals("android", claims.get("appPlatform"));
    assertEquals(2, claims.get("deviceType"));
    assertEquals("https://syncbak-api.aws.syncbak.com", claims.getAudience());
    // Issue and expiry are compared in whole seconds: 86400 s, which is 24 hours.
    assertEquals(86400, claims.getExpiration().getTime() / 1000 - claims.getIssuedAt().getTime() / 1000);

    String body = "{\"query\": \"query { liveChannel (id:\\\"7\\\") { id } }\",\"variables\":{}}";
    Jws<Claims> signature = verified(SyncbakAPIHelper.Companion.getQuerySignatureToken(body));
    assertEquals(API_KEY, signature.getHeader().getKeyId());
    // The hash claim is the MD5 hex of the exact body string.
    assertEquals(SyncbakAPIHelper.Companion.md5HexDigest(body), signature.getBody().get("hash"));
    // The query signature lives 300 s, which is five minutes.
    assertEquals(300, signature.getBody().getExpiration().getTime() / 1000
        - signature.getBody().getIssuedAt().getTime() / 1000);
    // MD5("q14") starts with two zero digits, which the padding keeps.
    assertEquals("001dc8de5c7afd13bb71f9f00546893e", SyncbakAPIHelper.Companion.md5HexDigest("q14"));
  }

  @Test
  public void theProgrammeTitleComesFromTheDataSourceOrIsNotDetermined() {
    // onNow started 30 minutes ago and onNext starts 30 minutes from now, so the current title is
    // onNow's.
    NativePlayerView view = create(params("0", "ad-id-1",
        programme("Morning News", minutesFromNow(-30)), programme("Noon News", minutesFromNow(30))));
    view.fire60SecondTracking();
    assertEquals("Morning News", view.analyticsBundle.getString("video_program_title"));

    // With onNext null, the title is "Not determined" even though onNow is given.
    NativePlayerView noSchedule = create(params("0", "ad-id-1", programme("Morning News", minutesFromNow(-30)), null));
    noSchedule.fire60SecondTracking();
    assertEquals("Not determined", noSchedule.analyticsBundle.getString("video_program_title"));
  }

  @Test
  public void oncePassedTheNextProgrammeTakesOverAndTheScheduleIsFetched() throws Exception {
    // The server's schedule for channel 7 has a programme airing now and one that starts in 30
    // minutes.
    syncbak.addProgramme("7", "Afternoon Show", minutesFromNow(-30), minutesFromNow(30));
    syncbak.addProgramme("7", "Evening News", minutesFromNow(30), minutesFromNow(90));
    // onNext started a minute ago, so it has taken over from onNow.
    NativePlayerView view = create(params("0", "ad-id-1",
        programme("Morning News", minutesFromNow(-90)), programme("Noon News", minutesFromNow(-1))));

    // The stream cannot play here, so the pulse timer counts no seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(0, view.getSecondsPlayed());

    view.fire60SecondTracking();
    assertEquals("Noon News", view.analyticsBundle.getString("video_program_title"));
    // content_name is built as the data source title, "_", then its id.
    assertEquals("WDAL Live_42", view.analyticsBundle.getString("content_name"));

    // Waiting up to ten seconds for an empty task on the view's private executor lets the schedule
    // fetch, queued there by the first tracking, run first.
    Field executor = NativePlayerView.class.getDeclaredField("executor");
    executor.setAccessible(true);
    ((ExecutorService) executor.get(view)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    // Exactly one liveChannel query was made, for channel 7.
    assertEquals(List.of("7"), syncbak.liveChannelQueries);

    view.fire60SecondTracking();
    // The fetched schedule's current programme, which started 30 minutes ago and ends in 30, now
    // gives the title.
    assertEquals("Afternoon Show", view.analyticsBundle.getString("video_program_title"));
  }
}
