package com.brisaria.ITCloyalty.app

import android.app.NotificationManager
import android.content.Context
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
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** App.onCreate on a fresh App, fetching from a local server (the test's own Application is the plain one). */
@RunWith(RobolectricTestRunner::class)
@Config(application = ApplicateApp::class)
class AppStartTest {

    private val server = LocalServer.start(0)
    private val configUrl = AppConfig.getValue("CLIENT_CONFIG_URL")
    private val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

    @After
    fun tearDown() {
        AppConfig.getConfig().put("CLIENT_CONFIG_URL", configUrl)
        MoEInitializer.defaultInstance = null
        server.stop()
    }

    private fun startApp(configName: String) {
        AppConfig.getConfig().put("CLIENT_CONFIG_URL", server.url("/metadata/clientconfig?name=$configName"))
        MoEInitializer.defaultInstance = null
        notifications.deleteNotificationChannel("sound")
        val app = App()
        ReflectionHelpers.callInstanceMethod<Any>(app, "attachBaseContext",
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication().baseContext))
        app.onCreate()
    }

    private fun config(value: String) =
        """{"features":[{"domainValues":[{"x":1},{"name":"extendedAttribute","value":$value}]}]}"""

    @Test
    fun startTakesIdFromConfigAndStartsMoEngage() {
        server.putConfig("app_configuration", config("""{"pb":"${"a".repeat(25)}MOE_ID${"b".repeat(25)}"}"""))
        startApp("app_configuration")
        val moEngage = MoEInitializer.defaultInstance!!
        assertEquals("MOE_ID", moEngage.appId)
        assertEquals(DataCenter.DATA_CENTER_3, moEngage.dataCenter)
        assertEquals(R.drawable.ic_launcher, moEngage.notificationConfig!!.smallIcon)
        assertEquals("android.resource://${RuntimeEnvironment.getApplication().packageName}/${R.raw.sound}",
            notifications.getNotificationChannel("sound").sound.toString())
    }

    @Test
    fun startWithoutIdLeavesMoEngageUnstartedAndMakesChannel() {
        server.putConfig("no_id", """{"features":[]}""")
        for (name in listOf("no_id", "not_stored")) {
            startApp(name)
            assertNull(name, MoEInitializer.defaultInstance)
            assertNotNull(name, notifications.getNotificationChannel("sound"))
        }
        server.stop()
        startApp("app_configuration")
        assertNull(MoEInitializer.defaultInstance)
        assertNotNull(notifications.getNotificationChannel("sound"))
    }

    @Test
    fun extractAppIdEdgeCases() {
        fun id(code: Int, body: String) = App().extractAppId(Response.Builder()
            .request(Request.Builder().url("http://localhost/").build()).protocol(Protocol.HTTP_1_1)
            .code(code).message("").body(body.toResponseBody()).build())
        assertEquals("HELLO", id(200, config("""{"pb":"xxHELLOxx","encryptionLength":"2"}""")))
        assertNull(id(200, config("""{"pb":"tooShort"}""")))
        assertNull(id(200, config("""{"pb":""}""")))
        assertNull(id(200, config("""{"other":"x"}""")))
        assertNull(id(500, config("""{"pb":"xxHELLOxx","encryptionLength":2}""")))
        assertNull(id(200, "not json"))
    }
}
