/*
 * Exercises the platform channels MainActivity registers by sending method calls from the Dart
 * side of its Flutter engine's messenger. It pumps the main looper until each reply arrives. setUp
 * fakes an enabled Bluetooth adapter with one bonded printer and grants connect permission, so the
 * zebra channel can list, discover and print without hardware. Messages the activity pushes back
 * to Dart on that channel are read with sentToDart.
 */
package com.brisaria.ITCloyalty.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.zebra.sdk.comm.BluetoothConnection
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** MainActivity's channels and the webcrypto plugin, called from the Dart side of the engine's messenger. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val zebra = "com.example/zebra_sdk"
    /**
     * The bonded fake printer's address, expected in discovery results, in the paired list and as
     * the print target.
     */
    private val address = "AC:3F:A4:12:34:56"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var dart: BinaryMessenger

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = ShadowBluetoothDevice.newInstance(address)
        shadowOf(printer).setName("ZQ520")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        // setup() takes the activity through create, start and resume, so its engine and channels
        // exist before any call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
    }

    /**
     * Replies travel through the main looper, which Robolectric runs only when idled, so the loop
     * pumps it every 5 ms. After 5 seconds it returns without failing, and the following assert
     * reports the problem.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun call(channel: String, method: String, arguments: Any? = null) =
        dart.callFromDart(channel, method, arguments).also { reply -> waitFor { reply.done } }

    /**
     * Each message is flattened to "method arguments", e.g. "onDiscoveryFinished null".
     */
    private fun sentToDart() = dart.receivedByDart(zebra).map { "${it.method} ${it.arguments}" }

    @Test
    fun zebraChannelFindsListsAndPrints() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // findPrinters replies at once with a null success; what it finds follows as separate
        // calls to Dart.
        assertEquals("success: null", call(zebra, "findPrinters").toString())
        waitFor { sentToDart().size == 2 }
        assertEquals(listOf("onPrinterFound $address", "onDiscoveryFinished null"), sentToDart())
        assertEquals(listOf("ZQ520 - $address"), call(zebra, "getPairedDevices").value)
        // nanoTime makes the label unique, so the endsWith check below cannot match data printed
        // by an earlier call.
        val label = "^XA^FD${System.nanoTime()}^FS^XZ"
        val printed = call(zebra, "printLabel", mapOf("printerAddress" to address, "printCommand" to label))
        assertEquals(true, printed.value)
        assertTrue(BluetoothConnection.printed(address).endsWith(label))
        // A method the channel does not know gets notImplemented rather than an error.
        assertTrue(call(zebra, "scan").notImplemented)
    }

    @Test
    fun printLabelNeedsBothArgumentsAndAPairedPrinter() {
        assertEquals("INVALID_ARGUMENT", call(zebra, "printLabel", mapOf("printCommand" to "^XA^XZ")).errorCode)
        assertEquals("INVALID_ARGUMENT", call(zebra, "printLabel", mapOf("printerAddress" to address)).errorCode)
        val unpaired = mapOf("printerAddress" to "00:11:22:33:44:55", "printCommand" to "^XA^XZ")
        // A complete request to an address that is not among the bonded devices fails with
        // PRINT_ERROR.
        assertEquals("PRINT_ERROR", call(zebra, "printLabel", unpaired).errorCode)
    }

    @Test
    fun findPrintersAsksLocationAndReportsRefusalAndDiscoveryError() {
        // This is called directly, not through call, because the reply stays open until the
        // permission answer below.
        val reply = dart.callFromDart(zebra, "findPrinters", null)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Simulates the user refusing the location request, answered with request code 1.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("PERMISSION_DENIED", reply.errorCode)
        assertTrue(sentToDart().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With permission granted but the adapter off, discovery sends an error message to Dart
        // instead of any printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        call(zebra, "findPrinters")
        waitFor { sentToDart().isNotEmpty() }
        assertEquals(listOf("onDiscoveryError Bluetooth is not available"), sentToDart())
    }

    @Test
    fun dateTimeChannelAnswersWhetherAutomaticTimeIsOn() {
        // AUTO_TIME 1 means automatic time is on; the channel answers the setting as a boolean.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        assertEquals(true, call("datetime_autocheck", "checkDateTimeSetting").value)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        assertEquals(false, call("datetime_autocheck", "checkDateTimeSetting").value)
    }

    @Test
    fun webcryptoPluginIsRegisteredWithTheEngine() {
        // The answer is "Android " plus Build.VERSION.RELEASE, which shows the engine registered
        // the plugin.
        assertEquals("Android ${Build.VERSION.RELEASE}", call("webcrypto", "getPlatformVersion").value)
    }
}
