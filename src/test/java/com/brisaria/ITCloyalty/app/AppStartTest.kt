/*
 * Robolectric tests of App's startup against a LocalServer that serves client configs. The app id
 * is cut out of the config's "pb" value and used to start MoEngage, and the "sound" notification
 * channel is created whether or not an id is found. startApp points CLIENT_CONFIG_URL at the
 * server, clears the MoEngage instance and the channel, resets configLoaded and reruns onCreate.
 * tearDown restores the URL and stops the server. extractAppId is also fed hand-built OkHttp
 * responses.
 */
package com.brisaria.ITCloyalty.app

import android.app.NotificationManager
import com.moengage.core.DataCenter
import com.moengage.flutter.MoEInitializer
import localserver.LocalServer
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The manifest's App as the host starts it (the default config address fails at once), then started again
 * pointed at a local server.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Port 0 lets the server pick a free port.
     */
    private val server = LocalServer.start(0)
    /**
     * The URL is saved because AppConfig is process-wide and tearDown must restore it for later
     * tests.
     */
    private val configUrl = AppConfig.getValue("CLIENT_CONFIG_URL")
    /**
     * Robolectric has already run this Application's onCreate once, against the default address.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @After
    fun tearDown() {
        AppConfig.getConfig().put("CLIENT_CONFIG_URL", configUrl)
        MoEInitializer.defaultInstance = null
        server.stop()
    }

    private fun startApp(configName: String) {
        AppConfig.getConfig().put("CLIENT_CONFIG_URL", server.url("/metadata/clientconfig?name=$configName"))
        MoEInitializer.defaultInstance = null
        // The channel is deleted so the assertions see only the one created by this start.
        notifications.deleteNotificationChannel("sound")
        app.configLoaded = false        // as a new process has it
        app.onCreate()
    }

    /**
     * The first domain value has no name, so each config places an unrelated entry before the
     * extendedAttribute.
     */
    private fun config(value: String) =
        """{"features":[{"domainValues":[{"x":1},{"name":"extendedAttribute","value":$value}]}]}"""

    @Test
    fun startTakesIdFromConfigAndStartsMoEngage() {
        // The id sits between 25 characters on each side and no encryptionLength is given. The
        // expected "MOE_ID" therefore shows that 25 characters are cut from each side by default.
        server.putConfig("app_configuration", config("""{"pb":"${"a".repeat(25)}MOE_ID${"b".repeat(25)}"}"""))
        startApp("app_configuration")
        val moEngage = MoEInitializer.defaultInstance!!
        assertEquals("MOE_ID", moEngage.appId)
        assertEquals(DataCenter.DATA_CENTER_3, moEngage.dataCenter)
        // The asserted values are App's MoEngage settings: data center 3, the launcher icon and a
        // channel sound taken from R.raw.sound.
        assertEquals(R.drawable.ic_launcher, moEngage.notificationConfig!!.smallIcon)
        assertEquals("android.resource://${RuntimeEnvironment.getApplication().packageName}/${R.raw.sound}",
            notifications.getNotificationChannel("sound").sound.toString())
    }

    @Test
    fun startWithoutIdLeavesMoEngageUnstartedAndMakesChannel() {
        // The Application's own start at the default address left no MoEngage instance.
        assertNull(MoEInitializer.defaultInstance)      // the host's start, at the default address
        assertNotNull(notifications.getNotificationChannel("sound"))
        server.putConfig("no_id", """{"features":[]}""")
        // "no_id" is served but has no features, while "not_stored" is not on the server at all.
        // Neither starts MoEngage, and both still create the channel.
        for (name in listOf("no_id", "not_stored")) {
            startApp(name)
            assertNull(name, MoEInitializer.defaultInstance)
            assertNotNull(name, notifications.getNotificationChannel("sound"))
        }
        // With the server stopped, the config request fails at connection, and the start still
        // creates the channel.
        server.stop()
        startApp("app_configuration")
        assertNull(MoEInitializer.defaultInstance)
        assertNotNull(notifications.getNotificationChannel("sound"))
    }

    @Test
    fun extractAppIdEdgeCases() {
        fun id(code: Int, body: String) = app.extractAppId(Response.Builder()
            .request(Request.Builder().url("http://localhost/").build()).protocol(Protocol.HTTP_1_1)
            .code(code).message("").body(body.toResponseBody()).build())
        // An encryptionLength of "2" cuts two characters from each side: "xxHELLOxx" becomes
        // "HELLO".
        assertEquals("HELLO", id(200, config("""{"pb":"xxHELLOxx","encryptionLength":"2"}""")))
        // "tooShort" has 8 characters, fewer than the 25 cut from each side, so no id results.
        assertNull(id(200, config("""{"pb":"tooShort"}""")))
        assertNull(id(200, config("""{"pb":""}""")))
        assertNull(id(200, config("""{"other":"x"}""")))
        // A 500 status gives null even though the body has an id and a numeric length.
        assertNull(id(500, config("""{"pb":"xxHELLOxx","encryptionLength":2}""")))
        // A body that is not JSON gives null instead of throwing.
        assertNull(id(200, "not json"))
    }
}
