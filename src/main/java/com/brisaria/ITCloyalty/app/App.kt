/*
 * Fetches a remote client configuration when the application starts, takes the MoEngage app ID
 * from its JSON, then initialises MoEngage and registers a notification channel named "sound".
 * onCreate sends the request asynchronously with OkHttp. The callback, on OkHttp's thread, writes
 * moEngageAppId and configLoaded, and onCreate polls configLoaded until the request has finished.
 * extractAppId turns the response into an ID or null. initMoEngage does nothing while the ID is
 * still "NA", so a failed or unusable response leaves MoEngage uninitialised, while the channel is
 * still created.
 */
package com.brisaria.ITCloyalty.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.moengage.core.MoEngage
import com.moengage.flutter.MoEInitializer
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.moengage.core.DataCenter
import com.moengage.inapp.MoEInAppHelper
import config.NotificationMetaConfig

class App : ApplicateApp() {
    @Volatile var moEngageAppId: String = "NA"
    /**
     * Both callbacks set this, on success or failure, so the wait loop in onCreate ends however
     * the call finishes.
     */
    @Volatile var configLoaded = false

    private val objectMapper: ObjectMapper = ObjectMapper()


    override fun onCreate() {
        super.onCreate()
        if (moEngageAppId == "NA") {
            // The three-second call timeout bounds the whole request, so a server that never
            // answers ends in onFailure and does not keep onCreate waiting.
            val client = OkHttpClient.Builder()
                .callTimeout(3, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .addHeader("lob", "unnati")
                .url(AppConfig.getValue("CLIENT_CONFIG_URL"))
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    println("Failed")
                    configLoaded = true
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        extractAppId(it)?.let { appId ->
                            moEngageAppId = appId
                        }
                        configLoaded = true
                    }
                }
            })

            // Block until the configuration request has either succeeded or failed
            while (!configLoaded) {
                // With a 200 ms poll, onCreate moves on up to about 200 ms after the callback sets
                // the flag.
                TimeUnit.MILLISECONDS.sleep(200)
            }

            initMoEngage()
        } else {
            initMoEngage()
        }


        createSoundChannel("sound")
    }

    private fun initMoEngage() {
        if (moEngageAppId != "NA") {
            val builder = MoEngage.Builder(this, moEngageAppId, DataCenter.DATA_CENTER_3)
                .configureNotificationMetaData(NotificationMetaConfig(R.drawable.ic_launcher, R.drawable.ic_launcher, -1, true, true, true))


            MoEInitializer.initialiseDefaultInstance(this, builder, true)
            MoEInAppHelper.getInstance().initialiseInApp()
        }
    }

    private fun createSoundChannel(channelId: String) {
        val notificationChannel = NotificationChannel(
            channelId, channelId, NotificationManager.IMPORTANCE_HIGH
        )

        // The URI refers to the raw resource by its numeric ID within this package, so the channel
        // plays that bundled sound.
        val soundUri = Uri.parse("android.resource://${packageName}/" + R.raw.sound)
        soundUri?.let {
            notificationChannel.setSound(
                it, AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build()
            )
        }
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    // Reads the "pb" value of the first "extendedAttribute" entry and strips
    // "encryptionLength" characters (25 by default) from both of its ends
    fun extractAppId(response: Response): String? {
        try {
            // A non-2xx status gives null, the same result as a missing or malformed ID.
            if (!response.isSuccessful) return null
            // A missing body, bad JSON or a failed cast throws here or below, and the catch turns
            // it into null.
            val info = objectMapper.readTree(response.body!!.string())
            if (info.has("features")) {
                val list = (info.get("features") as ArrayNode)
                if (list.size() > 0 && list.get(0).has("domainValues")) {
                    val extendedAttribute =
                        list.get(0).get("domainValues")
                            .firstOrNull { it.get("name")?.textValue() == "extendedAttribute" }
                    extendedAttribute?.let { attribute ->
                        val value = attribute.get("value")

                        var hex = ""
                        if (value.has("pb")) {
                            hex = value.get("pb").asText()
                        }
                        // An absent or empty "pb" gives null rather than an empty ID.
                        if (hex == "") {
                            return null
                        }
                        var encLength = 25

                        if (value.has("encryptionLength")) {
                            encLength = value.get("encryptionLength").asInt()
                        }

                        // For example, a 60-character value with the default length 25 keeps
                        // characters 25 to 34, ten in all. A value shorter than twice the length
                        // makes substring throw, and the catch returns null.
                        return hex.substring(encLength, hex.length - encLength)
                    }
                }
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }


}
