/*
 * Runs Bluetooth printer discovery and printing through the printer SDK on new background threads,
 * then posts each outcome to the main looper. discoverPrinters forwards each DiscoveryHandler
 * event to the matching callback. print opens a connection, writes the command, answers the
 * Flutter result and closes the connection. Calls share no state: each one makes its own thread
 * and, for print, its own connection.
 */
package printer

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import com.zebra.sdk.printer.discovery.DiscoveryHandler
import io.flutter.plugin.common.MethodChannel

/**
 * Finds Zebra printers over Bluetooth and prints on them. The SDK's work runs on its own thread; every
 * callback and result is handed back on the main thread, where the Flutter channel may be used.
 */
class PrinterHelper(private val context: Context) {

    fun discoverPrinters(
        printerFoundCallback: PrinterFoundCallback,
        discoveryFinishedCallback: DiscoveryFinishedCallback,
        onConnectionErrorCallback: DiscoveryErrorCallback
    ) {
        // Each call starts a new thread, so findPrinters never blocks the caller.
        Thread {
            try {
                BluetoothDiscoverer.findPrinters(context, object : DiscoveryHandler {
                    override fun foundPrinter(printer: DiscoveredPrinter) {
                        // The handler methods are called on the SDK's thread, and posting them
                        // keeps every callback on the main thread.
                        onMainThread { printerFoundCallback.onPrinterFound(printer) }
                    }

                    override fun discoveryFinished() {
                        onMainThread { discoveryFinishedCallback.onDiscoveryFinished() }
                    }

                    override fun discoveryError(message: String) {
                        onMainThread { onConnectionErrorCallback.onDiscoveryError(message) }
                    }
                })
            } catch (e: ConnectionException) {
                // An exception message can be null, so toString supplies the reason in that case.
                onMainThread { onConnectionErrorCallback.onDiscoveryError(e.message ?: e.toString()) }
            }
        }.start()
    }

    companion object {

        /**
         * Sends the command to the printer at this Bluetooth address; answers true once written, or the
         * error PRINT_ERROR with the reason.
         */
        fun print(printerAddress: String, printCommand: String, result: MethodChannel.Result) {
            Thread {
                val connection = BluetoothConnection(printerAddress)
                try {
                    connection.open()
                    // Kotlin's toByteArray encodes the command as UTF-8.
                    connection.write(printCommand.toByteArray())
                    // Success is posted only after write returns without throwing.
                    onMainThread { result.success(true) }
                } catch (e: ConnectionException) {
                    onMainThread { result.error("PRINT_ERROR", e.message, null) }
                } finally {
                    // The finally block closes the connection on every path, including when open
                    // failed.
                    connection.close()
                }
            }.start()
        }

        private fun onMainThread(action: () -> Unit) {
            // A new Handler is made for each call. post queues the action behind any messages
            // already waiting on the main thread.
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}
