/*
 * Three single-method listeners that PrinterHelper.discoverPrinters calls on the main thread: one
 * for each printer found, one for the end of discovery, and one for errors.
 */
package printer

import com.zebra.sdk.printer.discovery.DiscoveredPrinter

/** Told of each printer that discovery finds. */
interface PrinterFoundCallback {
    fun onPrinterFound(printer: DiscoveredPrinter)
}

/** Told when discovery has ended. */
interface DiscoveryFinishedCallback {
    fun onDiscoveryFinished()
}

/** Told when discovery could not run or failed, with the reason. */
interface DiscoveryErrorCallback {
    fun onDiscoveryError(message: String)
}
