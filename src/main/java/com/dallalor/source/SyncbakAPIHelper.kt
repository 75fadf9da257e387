/*
 * Sends a signed GraphQL mutation that tells the Syncbak API the live channel's ad context
 * (advertiser ID or private flag, plus GPP consent values), and repeats it on a ten-minute timer.
 * The constructor copies app details into companion fields and calls startSendAdContext. That
 * method builds the post body on a background thread, hands it to generateSyncbakRequest and reads
 * the reply. generateSyncbakRequest attaches two HS256 JWTs: a day-long API token, and a
 * five-minute query signature token whose hash claim is the MD5 of the exact post body, so the
 * body must not change once it is signed.
 */
package com.dallalor.source

import android.content.Context
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.util.Log
import androidx.preference.PreferenceManager
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Values from appInfo go into companion fields, so building a second helper replaces them for
 * every instance and for the static token methods.
 */
class SyncbakAPIHelper(context: Context, appInfo: Map<String?, *>) {
    private var mContext: Context? = null

    /**
     * A single worker thread, so repeated sends run one after another and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds only the most recent timer, because each startSendAdContext call replaces it;
     * stopTimer cancels that one.
     */
    private var timer: CountDownTimer? = null

    init {
        mContext = context
        // Except for idfa, a missing key becomes the text "null" rather than null, so it passes the
        // later non-empty checks. A missing idfa stays null and gives the private context.
        apiKey = appInfo["apiKey"].toString()
        secret = appInfo["secret"].toString()
        appName = appInfo["appName"].toString()
        deviceType = "phone"
        packageName = appInfo["packageName"].toString()
        versionName = appInfo["version"].toString()
        deviceId = appInfo["deviceId"].toString()
        mLiveChannelId = appInfo["channelId"].toString()
        adId = appInfo["idfa"]?.toString()
        // The first send starts as soon as the helper is built, and that call also starts the
        // repeating timer.
        startSendAdContext()
    }

    fun startSendAdContext() {
        if (mContext != null) {
            executor.execute {
                try {
                    // Send the Advertising ID context based on isPrivate.
                    // Validate Live Channel ID
                    if (mLiveChannelId != null && mLiveChannelId!!.isNotEmpty()) {
                        val adContextParams: String?

                        if (adId != "" && adId != null) {
                            // With adId "abc" this gives advertiserId:\"abc\", isPrivate:false.
                            // The backslash-quotes are needed because the GraphQL text sits inside
                            // a JSON string value.
                            adContextParams = "advertiserId:\\\"" + adId + "\\\", isPrivate:false"
                        } else {
                            // An empty or null adId sends an empty advertiser ID and marks the
                            // context private.
                            adContextParams = "advertiserId:\\\"\\\", isPrivate:true"
                        }

                        // Try to obtain GPP values
                        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                            mContext!!.applicationContext
                        )
                        // These are the IAB GPP keys in the default shared preferences, and both
                        // fall back to an empty string when they are absent.
                        val gpp = prefs.getString("IABGPP_HDR_GppString", "")
                        val sid = prefs.getString("IABGPP_GppSID", "")

                        // Create query payload (postBody)
                        val postBody: String = "{\"query\": \"mutation { updateLiveChannelAdContext(liveChannelId:\\\"" +
                                mLiveChannelId + "\\\", appPlatform:ANDROID, appName:\\\"" +
                                appName + "\\\", referrer:\\\"\\\", appVersion:\\\"" + versionName +
                                "\\\", gppString:\\\"" + gpp + "\\\", gppSectionId:\\\"" + sid +
                                "\\\", " + adContextParams + ") { code success message}}\", \"variables\":{}}"
                        Log.e("Syncbak PostBody", postBody)

                        // Headers and body are already sent when this returns. A null return makes
                        // the !! below throw, and the generic catch logs that.
                        val conn = generateSyncbakRequest(postBody)

                        val inputStream = BufferedInputStream(conn!!.inputStream)
                        val reader = BufferedReader(
                            InputStreamReader(
                                inputStream,
                                StandardCharsets.UTF_8
                            )
                        )

                        val response = StringBuilder()
                        var line: String?

                        while ((reader.readLine().also { line = it }) != null) {
                            // Lines are joined without their line breaks, which keeps the JSON
                            // reply intact for logging.
                            response.append(line)
                        }

                        inputStream.close()

                        Log.e("RESPONSE", response.toString())

                        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                            Log.e(
                                "GDM",
                                "There was an error in SendAdContext. Status Code: " + conn.responseCode +
                                        " Response Message: " + conn.responseMessage + " postBody: " + postBody
                            )
                        }
                    }
                } catch (e: IOException) {
                    Log.e("GDM", "There was an error in SendAdContext. IO: " + e.message)
                } catch (e: Exception) {
                    Log.e("GDM", "There was an error in SendAdContext. Error: " + e.message)
                }
            }

            // 600000 ms in all, with a 60000 ms tick that logs each minute. onFinish then calls
            // startSendAdContext again, which queues another send and creates a fresh timer, so
            // the cycle repeats until stopTimer.
            timer = object : CountDownTimer(600000, 60000) {
                override fun onTick(timeUntilFinished: Long) {
                    Log.e("GDM","Timer still working")
                }

                override fun onFinish() {
                    startSendAdContext()
                }
            }
            timer!!.start()
        }
    }

    fun stopTimer() {
        // This cancels only the latest timer; a send already queued on the executor still runs.
        timer!!.cancel()
    }

    /**
     * Creates a connection with fresh tokens for this body. A non-null body switches it to POST
     * and writes the UTF-8 bytes; a null body keeps the default method and sends nothing. If an
     * IOException occurs, it is logged and null is returned.
     */
    fun generateSyncbakRequest(postBody: String?): HttpURLConnection? {
        try {
            // Initialize the Syncbak GraphQL endpoint URL
            val url = URL(graphqlUrl)

            // generate an api token
            val token = getAPIToken()

            // now generate the query signature token using the Syncbak postBody
            val querySignatureToken = getQuerySignatureToken(postBody)

            // Open the connection and add request headers
            val conn = url.openConnection() as HttpURLConnection

            conn.setRequestProperty("User-Agent", System.getProperty("http.agent"))
            conn.setRequestProperty("api-token", token)
            conn.setRequestProperty("query-signature-token", querySignatureToken)

            conn.useCaches = false

            if (postBody != null) {
                conn.doOutput = true
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                // Writing the body opens the connection, and the response is left for the caller
                // to read.
                conn.outputStream.write(postBody.toByteArray(StandardCharsets.UTF_8))
                conn.outputStream.close()
            }

            return conn
        } catch (e: IOException) {
            Log.e("GDM", "There was an error in generateSyncbakRequest. Error: " + e.message)
        }

        return null
    }

    companion object {
        // The Syncbak GraphQL address that both the ad context and the programme title requests
        // post to. A run can point it at another server.
        var graphqlUrl = "https://graphql-api.aws.syncbak.com/graphql"
        /**
         * Shared by all instances and read by the token builders; each stays null until a helper
         * is constructed.
         */
        private var apiKey: String? = null
        private var secret: String? = null
        private var appName: String? = null
        private var packageName: String? = null
        private var deviceId: String? = null
        private var deviceType: String? = null
        private var versionName: String? = null
        private var adId: String? = null
        private var mLiveChannelId: String? = null

        /**
         * The token is valid for one day: with iat at 1000 seconds, exp is 87400. The deviceType
         * claim is always the number 2, whatever the deviceType field holds.
         */
        fun getAPIToken(): String {
            val nowMillis = System.currentTimeMillis()
            val nowSeconds = TimeUnit.MILLISECONDS.toSeconds(nowMillis)

            // Claims section
            val claims = HashMap<String?, Any?>()

            claims["deviceId"] = deviceId
            claims["iat"] = nowSeconds
            claims["exp"] = nowSeconds + 86400
            claims["aud"] = "https://syncbak-api.aws.syncbak.com"
            claims["deviceType"] = 2
            claims["appPlatform"] = "android"
            claims["appName"] = appName
            claims["appVersion"] = versionName

            // Header section
            val header = HashMap<String?, Any?>()
            header["alg"] = "HS256"
            header["kid"] = apiKey
            header["typ"] = "JWT"

            //  Signature section
            // generate api secret
            val apiSecret = Keys.hmacShaKeyFor("$secret".toByteArray(StandardCharsets.UTF_8))

            // Now generate our JWT
            val jwttoken = Jwts.builder()
                .setHeader(header)
                .setClaims(claims)
                .signWith(apiSecret)
                .compact()

            return jwttoken
        }

        /**
         * A short-lived token that ties the request to its body: with iat at 1000, exp is 1300.
         * The hash claim must match the MD5 of the bytes actually posted, so it is built from the
         * same postBody string.
         */
        fun getQuerySignatureToken(queryString: String?): String {
            val nowMillis = System.currentTimeMillis()
            val nowSeconds = TimeUnit.MILLISECONDS.toSeconds(nowMillis)

            // create a hash using your query string
            val queryHash = md5HexDigest(queryString)

            // Claims section
            val claims = HashMap<String?, Any?>()
            claims["deviceId"] = deviceId // device id has to valid
            claims["iat"] = nowSeconds
            claims["exp"] = nowSeconds + 300
            claims["aud"] = "https://syncbak-api.aws.syncbak.com"
            claims["hash"] = queryHash

            // Header section
            val header = HashMap<String?, Any?>()
            header["alg"] = "HS256"
            header["kid"] = apiKey
            header["typ"] = "JWT"

            //  Signature section
            // generate api secret
            val apiSecret = Keys.hmacShaKeyFor("$secret".toByteArray(StandardCharsets.UTF_8))

            // Now generate our JWT
            return Jwts.builder()
                .setHeader(header)
                .setClaims(claims)
                .signWith(apiSecret)
                .compact()
        }

        // get hash for the query signature query string
        fun md5HexDigest(input: String?): String {
            // A null input throws NullPointerException from the !!, and this catch does not handle
            // it.
            try {
                val md = MessageDigest.getInstance("MD5")
                // Signum 1 keeps the 16-byte digest positive. Kotlin's toByteArray defaults to
                // UTF-8, matching the bytes posted. toString(16) drops leading zeros, so a digest
                // whose first byte is 0x0a gives 31 digits, and the loop adds one 0 to reach 32.
                var hashtext: String = BigInteger(1, md.digest(input!!.toByteArray())).toString(16)

                // Zero pad it if <32 digits
                while (hashtext.length < 32) {
                    hashtext = "0$hashtext"
                }

                return hashtext
            } catch (e: NoSuchAlgorithmException) {
                // The Java platform requires MD5 support, so this branch is not expected to run.
                throw RuntimeException(e)
            }
        }
    }
}
