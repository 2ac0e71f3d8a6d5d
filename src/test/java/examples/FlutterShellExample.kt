/*
 * Runs the Flutter shell once under Robolectric against a LocalServer that serves the client
 * configuration, which is pointed to by CLIENT_CONFIG_URL before the test starts. The test first
 * prints what App set up for MoEngage and for the 'sound' notification channel. It then fakes a
 * device with permissions granted, an enabled Bluetooth adapter with one bonded printer, and
 * automatic time on. Finally it starts MainActivity, sends each channel call as Dart would, waits
 * for and prints each reply, and prints what Android sent back to Dart and what reached the
 * printer.
 */
package examples

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.provider.Settings
import com.brisaria.ITCloyalty.app.App
import com.brisaria.ITCloyalty.app.AppConfig
import com.brisaria.ITCloyalty.app.MainActivity
import com.moengage.flutter.MoEInitializer
import com.zebra.sdk.comm.BluetoothConnection
import localserver.LocalServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The Flutter shell run once, host included: the local server holds the client configuration, Robolectric
 * starts the Application (App) and MainActivity, and the Dart side calls each channel method through the
 * engine's messenger and prints the answers.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterShellExample {

    companion object {
        /**
         * The server starts when the companion is first loaded, so its URL exists for serveConfig;
         * one server serves the whole class until stopServer ends it.
         */
        private val server = LocalServer.start(0)

        @BeforeClass
        @JvmStatic
        fun serveConfig() {
            // The value is 25 k's, the text DEMO_APP_ID_42, then 25 more k's, 64 characters in
            // all; the MoEngage app id printed in the test shows what the app took from it.
            val pb = "k".repeat(25) + "DEMO_APP_ID_42" + "k".repeat(25)
            server.putConfig("app_configuration",
                """{"features":[{"domainValues":[{"name":"extendedAttribute","value":{"pb":"$pb"}}]}]}""")
            AppConfig.getConfig().put("CLIENT_CONFIG_URL", server.url("/metadata/clientconfig?name=app_configuration"))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun run() {
        // The cast throws if the Application is not an App.
        val app = RuntimeEnvironment.getApplication() as App
        // Null if the app did not initialise MoEngage, in which case the ?. calls print null.
        val moEngage = MoEInitializer.defaultInstance
        println("App started: MoEngage app id ${moEngage?.appId}, ${moEngage?.dataCenter}; " +
                "channel 'sound' ${app.getSystemService(android.app.NotificationManager::class.java)!!.getNotificationChannel("sound")?.sound}")

        // The device: location and Bluetooth allowed, one paired printer, automatic time on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        val printer = ShadowBluetoothDevice.newInstance("AC:3F:A4:12:34:56")
        shadowOf(printer).setName("ZQ520")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Sends the call, then idles the main looper every 10 ms for up to 5000 ms until the reply
        // is done; the reply is printed even if the wait ran out.
        fun call(channel: String, method: String, arguments: Any? = null) {
            val reply = dart.callFromDart(channel, method, arguments)
            val end = System.currentTimeMillis() + 5000
            while (!reply.done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            println("$channel $method -> $reply")
        }
        val zebra = "com.example/zebra_sdk"
        call(zebra, "findPrinters")
        call(zebra, "getPairedDevices")
        // The address is the bonded printer's, which BluetoothConnection needs before it opens,
        // and the command text is what printed() should show at the end.
        call(zebra, "printLabel", mapOf("printerAddress" to printer.address, "printCommand" to "^XA^FDHello^FS^XZ"))
        call(zebra, "openDrawer")
        call("datetime_autocheck", "checkDateTimeSetting")
        call("webcrypto", "getPlatformVersion")
        // Gives messages that the Android side posts late a moment and one more looper pass before
        // the received list is read.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        println("Android -> Dart on $zebra: ${dart.receivedByDart(zebra)}")
        // printed gives an empty string when nothing was written for that address.
        println("Printed on ${printer.address}: ${BluetoothConnection.printed(printer.address)}")
    }
}
