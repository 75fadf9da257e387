/*
 * Embeds a media3 ExoPlayer in a Flutter platform view to play a live HLS channel with IMA
 * client-side ads, and reports viewing to Firebase and comScore. The constructor reads the
 * creation params, builds the player and asks PAL for a nonce. The nonce callback adds the nonce
 * to the stream and ad-tag URLs, starts playback and starts a one-second pulse timer. That timer
 * counts content seconds and, every sixtieth one, logs a duration event, moving to the next
 * program once its start time has passed and refetching titles over GraphQL on a single worker
 * thread. The player, comScore object and API helper live in the companion, so onPause and onStop
 * act on whichever view was built last.
 */
package com.dallalor.source

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.preference.PreferenceManager
import com.comscore.Analytics
import com.comscore.streaming.StreamingAnalytics
import com.google.ads.interactivemedia.pal.ConsentSettings
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceManager
import com.google.ads.interactivemedia.pal.NonceRequest
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import io.flutter.plugin.platform.PlatformView
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.Random
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * creationParams must hold an "android_params" map with "dataSource", "channelId", "rdpValue" and
 * "vastTag"; a missing key or a null creationParams throws out of the constructor.
 */
class NativePlayerView constructor(context: Context, creationParams: Map<String?, Any?>?, firebaseAnalytics: FirebaseAnalytics) :
    PlatformView {
    private var context: Context = context
    private var playerView: PlayerView = PlayerView(context)
    private val network: String = ""
    private var programTitle: String = ""
    /**
     * Holds "0" when the data source has no onNow or onNext entry, which turns off the program
     * rollover in fire60SecondTracking.
     */
    private var nextStartTime: String = ""
    private var nextProgram: String = ""
    private var rdpValue: String = ""
    /**
     * One worker thread, so title refreshes run one after another and never on the main thread
     * that owns the player.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var consentSettings: ConsentSettings
    private lateinit var nonceLoader: NonceLoader
    private lateinit var params: Map<String?, *>
    lateinit var datasource: Map<String?, *>
    lateinit var title: String
    private lateinit var uploadID: String
    private var mLiveChannelId: String? = null
    private lateinit var analytics: FirebaseAnalytics
    lateinit var analyticsBundle: Bundle
    private lateinit var vastTag: String
    /**
     * Set once the first counted content second logs video_start, so that event fires at most once
     * per view.
     */
    private var trackedStart: Boolean = false
    /**
     * Counts only seconds in which content, not an ad, was playing; a multiple of 60 triggers the
     * duration event.
     */
    var secondsPlayed = 0
    /**
     * Start instant of the next program, parsed from nextStartTime; it stays null while
     * nextStartTime is "0".
     */
    private var event: Instant? = null
    private lateinit var firebaseTimer: CountDownTimer
    lateinit var nonceManager: NonceManager
    private lateinit var comscoreLabels: HashMap<String, String>

    init {
        playerView.keepScreenOn = true
        // The factory calls getAdsLoader whenever a media item with an ads configuration is
        // prepared, and overlays ad UI on playerView.
        val mediaSourceFactory = DefaultMediaSourceFactory(this.context).setLocalAdInsertionComponents(
            { adsConfiguration: MediaItem.AdsConfiguration? -> this.getAdsLoader(adsConfiguration!!) },
            playerView
        )
        val trackSelector = DefaultTrackSelector(this.context)

        // Assigned to the companion field, so a newer view replaces the player that onPause and
        // onStop reach, while this view keeps its own reference through playerView.
        player = ExoPlayer.Builder(this.context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .build()
        PreferenceManager.getDefaultSharedPreferences(this.context)
        playerView.setShowSubtitleButton(true)
        consentSettings = ConsentSettings.builder().allowStorage(false).build()
        nonceLoader = NonceLoader(this.context, consentSettings)
        val nonceRequest = NonceRequest.builder()
            .playerType("ExoPlayer")
            .willAdAutoPlay(true)
            .build()
        val nonceCallbackImpl = NonceCallbackImpl()
        // The listeners read datasource and vastTag, which are set further down in this
        // constructor; Task listeners added without an executor run on the main thread, after the
        // current main-thread work has returned.
        nonceLoader.loadNonceManager(nonceRequest)
            .addOnSuccessListener(nonceCallbackImpl)
            .addOnFailureListener(nonceCallbackImpl)
        this.params = creationParams!!["android_params"] as Map<String?, *>
        datasource = this.params["dataSource"] as Map<String?, *>
        title = Objects.requireNonNull(datasource["title"]).toString()
        uploadID = java.lang.String.valueOf(Objects.requireNonNull(datasource["id"]))
        mLiveChannelId = Objects.requireNonNull(this.params["channelId"]).toString()
        rdpValue = java.lang.String.valueOf(Objects.requireNonNull(this.params["rdpValue"]))
        // Must run after datasource is read, because it seeds programTitle, nextProgram and event
        // from the data source's onNow and onNext maps.
        checkForNull()
        analytics = firebaseAnalytics
        analyticsBundle = Bundle()
        analyticsBundle.putString("video_type", "Livestream")
        analyticsBundle.putString("video_is_auto_play", "false")
        vastTag = java.lang.String.valueOf(Objects.requireNonNull(this.params["vastTag"]))
        Log.e("VastTag", vastTag)
        // Only the exact string "1" appends the flag; any other value leaves the ad tag unchanged.
        if (rdpValue == "1") {
            vastTag = "$vastTag&rdp=1"
        }
        // Needs title and uploadID from above, since they feed the comScore labels.
        comscoreStreamingAnalytics = createCMObject()
        syncbakAPIHelper = SyncbakAPIHelper(this.context.applicationContext, this.params)
        // Attaching the player last means the view shows it before any media item is set; playback
        // waits for the nonce callback.
        playerView.player = player
    }

    companion object {
        lateinit var player: ExoPlayer
        var comscoreStreamingAnalytics: StreamingAnalytics? = null
        private lateinit var syncbakAPIHelper: SyncbakAPIHelper

        /**
         * Both handlers stop the player and the helper's timer; a pause reports notifyPause while
         * a stop reports notifyEnd. Neither releases the player, so playback can be prepared
         * again.
         */
        fun onPause() {
            if (comscoreStreamingAnalytics != null) {
                comscoreStreamingAnalytics!!.notifyPause()
            }
            player.stop()
            syncbakAPIHelper.stopTimer()
        }

        fun onStop() {
            if (comscoreStreamingAnalytics != null) {
                comscoreStreamingAnalytics!!.notifyEnd()
            }
            player.stop()
            syncbakAPIHelper.stopTimer()
        }
    }

    /**
     * Builds a fresh IMA loader on each call and binds it to the companion player, which at that
     * point is the one this view built.
     */
    fun getAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): AdsLoader {
        val adsLoader: AdsLoader = ImaAdsLoader.Builder(context).build()
        adsLoader.setPlayer(player)
        return adsLoader
    }

    // One-second timer that re-arms itself to count seconds of content (not ads) played
    private fun createFirebasePulseTimer() {
        // A 1000 ms countdown with a 1000 ms interval finishes once per second, and onFinish
        // starts a new timer, so counting goes on until dispose cancels it.
        firebaseTimer = object : CountDownTimer(1000, 1000) {
            override fun onTick(millisecondsUntilFinished: Long) {
                Log.e("FireBaseTimer", "Seconds played: " + secondsPlayed % 60)
            }

            override fun onFinish() {
                // Buffering, pause and ad breaks all fail this test, so those seconds are neither
                // counted nor able to trigger events.
                if (!player.isPlayingAd && player.isPlaying) {
                    secondsPlayed++
                    if (!trackedStart) {
                        analytics.logEvent("video_start", analyticsBundle)
                        trackedStart = true
                    }
                    // For example, the 60th, 120th and 180th counted seconds each log
                    // video_duration.
                    if (secondsPlayed % 60 == 0) {
                        fire60SecondTracking()
                    }
                }
                createFirebasePulseTimer()
            }
        }.start()
    }

    fun fire60SecondTracking() {
        // With "0" the stored title is kept for good. Otherwise, once the next start has passed,
        // the next program's title is used at once and a fresh lookup is queued for later ticks.
        if (nextStartTime != "0") {
            if (event!!.compareTo(Instant.now()) <= 0) {
                programTitle = nextProgram
                updateProgramTitle()
            }
        }
        // The same bundle is reused, so these keys stay on it and also ride along on any later
        // video_start event.
        analyticsBundle.putString("content_name", "${title}_$uploadID")
        analyticsBundle.putString("video_program_title", programTitle)
        analytics.logEvent("video_duration", analyticsBundle)
    }

    private fun updateProgramTitle() {
        // Runs on the worker thread and writes programTitle, nextStartTime, nextProgram and event,
        // which the timer reads on the main thread.
        executor.execute {
            if (!mLiveChannelId.isNullOrEmpty()) {
                try {
                    val postBody =
                        "{\"query\": \"query { liveChannel (id:\\\"" + mLiveChannelId + "\\\", orEquivalent:true) { " +
                                "id title description callsign listImages { type url size } posterImages { type url size } isNew type" +
                                " status onNow { id title description episodeTitle tvRating startTime endTime duration isLooped isOffAir" +
                                " airDate } onNext { id title description episodeTitle tvRating startTime endTime duration isLooped isOffAir " +
                                "airDate } isNielsenEnabled isClosedCaptionEnabled location networkAffiliation streamUrl" +
                                "(expiresIn:300)} }\",\"variables\":{}}"
                    val conn = programTitleUpdateRequest(postBody)
                    if (conn != null) {
                        val inputStream: InputStream = BufferedInputStream(conn.getInputStream())
                        val br = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8))
                        val json = StringBuilder()
                        var line: String?
                        while (br.readLine().also { line = it } != null) {
                            json.append(line)
                        }
                        inputStream.close()
                        val response = json.toString()
                        // The reply must have data.liveChannel.onNow and onNext objects; a missing
                        // key throws a JSONException, which is caught below and leaves the
                        // previous values in place.
                        val jsonObject: JSONObject = JSONObject(response.trim { it <= ' ' })
                            .getJSONObject("data")
                            .getJSONObject("liveChannel")
                        val onNow: JSONObject = jsonObject.getJSONObject("onNow")
                        val onNext: JSONObject = jsonObject.getJSONObject("onNext")
                        programTitle = onNow["title"].toString()
                        nextStartTime = onNext["startTime"].toString()
                        nextProgram = onNext["title"].toString()
                        // Unlike checkForNull, this parses the server's start time without a "0"
                        // check; a value that does not parse throws and lands in the catch below.
                        calcTimeUntilNextProgram()
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Log.e(
                                "GDM", "There was an error getting program title. Status Code: " + conn.getResponseCode()
                                        + " Response Message: " + conn.getResponseMessage() + " postBody: " + postBody
                            )
                        }
                    }
                } catch (ioException: IOException) {
                    Log.e(
                        "GDM", "There was an error getting program title. IO: $ioException"
                    )
                } catch (exception: Exception) {
                    Log.e("GDM", "There was an error getting program title. Error: $exception")
                }
            }
        }
    }

    private fun checkForNull() {
        // A missing or null entry casts to null here, and either one missing chooses the "Not
        // determined" branch.
        val onNow: Map<*,*>? = datasource["onNow"] as Map<*,*>?
        val onNext: Map<*,*>? = datasource["onNext"] as Map<*,*>?
        if (onNext == null || onNow == null) {
            nextStartTime = "0"
            nextProgram = "Not determined"
            programTitle = "Not determined"
        } else {
            // Map values go through String.valueOf, so a present map with a missing key gives the
            // text "null" rather than an exception.
            nextStartTime = java.lang.String.valueOf(onNext["startTime"])
            nextProgram = java.lang.String.valueOf(onNext["title"])
            programTitle = java.lang.String.valueOf(onNow["title"])
        }
        if (nextStartTime != "0") {
            calcTimeUntilNextProgram()
        }
    }

    private fun calcTimeUntilNextProgram() {
        // Needs an ISO zoned date-time with an offset or zone. Anything else throws
        // DateTimeParseException, which leaves the constructor when called from checkForNull.
        event = DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(nextStartTime, Instant::from)
    }

    private fun createCMObject(): StreamingAnalytics? {
        // The comScore object is shared across views and made only once; every new view opens a
        // new playback session on it.
        if (comscoreStreamingAnalytics == null) {
            comscoreStreamingAnalytics = StreamingAnalytics()
        }
        // Opening the session before the view event ties these labels to this view's playback.
        comscoreStreamingAnalytics!!.createPlaybackSession()
        val date = Date()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val currentDate = format.format(date)
        val callsign = MainActivity.callLetters
        comscoreLabels = HashMap()
        comscoreLabels["ns_st_ci"] = uploadID
        comscoreLabels["ns_st_cl"] = "0"
        comscoreLabels["ns_st_pu"] = "Example Media Group"
        comscoreLabels["ns_st_pr"] = title
        comscoreLabels["ns_st_ep"] = title
        comscoreLabels["ns_st_sn"] = "*null"
        comscoreLabels["ns_st_en"] = "*null"
        comscoreLabels["ns_st_ge"] = "News"
        comscoreLabels["ns_st_ia"] = "0"
        // Formatted as year-month-day in the US locale.
        comscoreLabels["ns_st_ddt"] = currentDate
        comscoreLabels["ns_st_tdt"] = "*null"
        comscoreLabels["ns_st_st"] = callsign
        comscoreLabels["ns_st_ce"] = "0"
        comscoreLabels["c2"] = "COMSCORE_CLIENT_ID"
        comscoreLabels["c3"] = callsign
        comscoreLabels["c4"] = "live"
        comscoreLabels["c6"] = "*null"
        comscoreLabels["ns_st_sta"] = network
        Analytics.notifyViewEvent(comscoreLabels)
        return comscoreStreamingAnalytics
    }

    private fun programTitleUpdateRequest(postBody: String): HttpURLConnection? {
        try {
            // Signs the exact body bytes with the helper's query signature, so the body sent below
            // must match the string passed in.
            val url = URL(SyncbakAPIHelper.graphqlUrl)
            val apiToken = SyncbakAPIHelper.getAPIToken()
            val querySignatureToken = SyncbakAPIHelper.getQuerySignatureToken(postBody)
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent"))
            conn.setRequestProperty("api-token", apiToken)
            conn.setRequestProperty("query-signature-token", querySignatureToken)
            conn.useCaches = false
            if (postBody != null) {
                conn.doOutput = true
                conn.setRequestMethod("POST") //Send POST
                conn.setRequestProperty(
                    "Content-Type",
                    "application/json"
                ) //Set Content Type to JSON
                // Writing the body sends the request; the response is read by the caller through
                // getInputStream.
                conn.outputStream.write(postBody.toByteArray(charset("UTF-8")))
                conn.outputStream.close()
            }
            return conn
        } catch (ioException: IOException) {
            Log.e("GDM", "There was an error in title refresh. IO: $ioException")
        } catch (exception: Exception) {
            Log.e("GDM", "There was an error in title refresh. Error: $exception")
        }
        // A null result makes updateProgramTitle skip the refresh, so the old title stays.
        return null
    }

    override fun getView(): View {
        return playerView
    }

    override fun dispose() {
        // This is the only place a player is released: this view's own, so a newer view's player
        // in the companion plays on. The pulse timer and the title fetches end with the view.
        if (::firebaseTimer.isInitialized) firebaseTimer.cancel()
        executor.shutdown()
        playerView.player?.release()
    }

    inner class NonceCallbackImpl : OnSuccessListener<Any?>, OnFailureListener {
        override fun onSuccess(manager: Any?) {
            // The PAL manager returned here supplies the nonce that goes onto both the stream URL
            // and the ad tag.
            nonceManager = manager as NonceManager
            val nonce = nonceManager.nonce
            val streamURL =
                Objects.requireNonNull(datasource["streamUrl"]).toString() + "&u_paln=" + nonce
            // nextInt(888888) gives 0 to 888887, so the correlator is a six-digit value from
            // 111111 to 999998.
            val correlator = Random().nextInt(888888) + 111111
            // Only a literal "[timestamp]" placeholder is replaced; a tag without it passes
            // through unchanged.
            vastTag = vastTag.replace("[timestamp]", correlator.toString())
            Log.e("VastCorrelator", vastTag)
            vastTag = "$vastTag&u_paln=$nonce"
            val mediaItem: MediaItem = MediaItem.Builder()
                .setUri(streamURL)
                .setMimeType("application/x-mpegURL")
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(Uri.parse(vastTag))
                        .build()
                )
                .build()
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
            createFirebasePulseTimer()
        }

        override fun onFailure(error: Exception) {
            // Without a nonce, both the stream URL and the ad tag are used without the u_paln
            // parameter, and no MIME type is set, so the format is inferred from the URL.
            val streamURL = Objects.requireNonNull(datasource["streamUrl"]).toString()
            val correlator = Random().nextInt(888888) + 111111
            vastTag = vastTag.replace("[timestamp]", correlator.toString())
            val mediaItem: MediaItem = MediaItem.Builder()
                .setUri(streamURL)
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(Uri.parse(vastTag))
                        .build()
                )
                .build()
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
            // Both callbacks start the pulse timer, so counting begins whether or not the nonce
            // loaded.
            createFirebasePulseTimer()
        }
    }
}
