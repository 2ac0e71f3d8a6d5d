/*
 * Connects the Flutter side to native code through two method channels. One channel finds Zebra
 * printers, lists paired Bluetooth devices and prints labels; the other reports whether automatic
 * network time is on. Printer discovery needs the fine location permission, so findPrinters calls
 * made before it is granted are held in pendingResults. onRequestPermissionsResult then starts
 * discovery for each held call or fails each one. Discovery answers the call at once and reports
 * found printers, completion and errors back over the same channel by invoking Dart methods.
 */
package com.brisaria.ITCloyalty.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import printer.DiscoveryErrorCallback
import printer.DiscoveryFinishedCallback
import printer.PrinterFoundCallback
import printer.PrinterHelper

class MainActivity : FlutterActivity() {
    /**
     * This is set in onCreate only when an engine is attached. Discovery starts only from this
     * channel's handler or from calls it has held, so the channel exists before the discovery
     * callbacks use it.
     */
    private lateinit var methodChannel: MethodChannel
    private val dateTimeChannelName = "datetime_autocheck"
    private val zebraChannelName = "com.example/zebra_sdk"
    /**
     * Holds the results of findPrinters calls that are waiting for the location permission answer.
     * The list is emptied after each answer to request code 1.
     */
    private val pendingResults = mutableListOf<MethodChannel.Result>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an attached engine, neither channel is registered.
        val binaryMessenger = flutterEngine?.dartExecutor?.binaryMessenger
        binaryMessenger?.let {
            val activity = this
            methodChannel = MethodChannel(it, zebraChannelName)
            methodChannel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "findPrinters" -> {
                        if (ContextCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // The reply is held until the permission answer arrives. A call made
                            // before then is held too, and the permission is asked for only once.
                            activity.pendingResults.add(result)
                            // onRequestPermissionsResult checks for request code 1 to recognise
                            // the answer to this request.
                            if (activity.pendingResults.size == 1) ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                1
                            )
                        } else {
                            activity.discoverPrinters(result)
                        }
                    }

                    "getPairedDevices" -> {
                        val deviceList = activity.listPairedDevices()
                        result.success(deviceList)
                    }

                    "printLabel" -> {
                        val printerAddress = call.argument<String>("printerAddress")
                        val printCommand = call.argument<String>("printCommand")

                        // Both arguments must be present. If either is missing, Dart receives
                        // INVALID_ARGUMENT and nothing is sent to the printer.
                        if (printerAddress != null && printCommand != null) {
                            activity.printLabel(printerAddress, printCommand, result)
                        } else {
                            result.error(
                                "INVALID_ARGUMENT",
                                "Printer address or print command is missing.",
                                null
                            )
                        }
                    }

                    else -> result.notImplemented()
                }
            }
            val channel = MethodChannel(it, dateTimeChannelName)
            channel.setMethodCallHandler { call, result ->
                if (call.method == "checkDateTimeSetting") {
                    result.success(activity.isAutoTimeEnabled())
                } else {
                    result.notImplemented()
                }
            }
        }

    }

    private fun isAutoTimeEnabled(): Boolean {
        // A missing setting reads as 0, so the result is true only when the global AUTO_TIME value
        // is exactly 1.
        return Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
    }

    // Hands the print command for the given printer address to the printer helper
    private fun printLabel(printerAddress: String, printCommand: String, result: MethodChannel.Result) {
        PrinterHelper.print(printerAddress, printCommand, result)
    }

    private fun discoverPrinters(result: MethodChannel.Result) {
        // Each discovery creates a new helper. Its three callbacks forward events to Dart:
        // onPrinterFound with the printer address, onDiscoveryFinished with no argument, and
        // onDiscoveryError with the message.
        PrinterHelper(this).discoverPrinters(
            printerFoundCallback = object : PrinterFoundCallback {
                override fun onPrinterFound(printer: DiscoveredPrinter) {
                    methodChannel.invokeMethod("onPrinterFound", printer.address)
                }
            },
            discoveryFinishedCallback = object : DiscoveryFinishedCallback {
                override fun onDiscoveryFinished() {
                    methodChannel.invokeMethod("onDiscoveryFinished", null)
                }
            },
            onConnectionErrorCallback = object : DiscoveryErrorCallback {
                override fun onDiscoveryError(message: String) {
                    methodChannel.invokeMethod("onDiscoveryError", message)
                }
            }
        )
        // The call is answered with null straight away, so Dart learns of printers only through
        // the callbacks above, not from this reply.
        result.success(null)
    }

    private fun listPairedDevices(): List<String> {
        // On a device without a default Bluetooth adapter, the method returns an empty list.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices
        val deviceList = mutableListOf<String>()

        pairedDevices?.forEach { device ->
            deviceList.add("${device.name} - ${device.address}")
        }

        return deviceList
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // An empty grantResults array counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Discovery starts for each findPrinters call that is waiting. The held results are
                // then cleared so each is answered once.
                pendingResults.forEach { discoverPrinters(it) }
                pendingResults.clear()
            } else {
                Log.e("MainActivity", "Permission denied")
                // Every held call gets a PERMISSION_DENIED error, so none is left waiting.
                pendingResults.forEach { it.error("PERMISSION_DENIED", "Location permission denied", null) }
                pendingResults.clear()
            }
        }
    }


}
