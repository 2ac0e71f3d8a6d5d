// Stand-in for the Zebra Link-OS SDK's BluetoothDiscoverer (printer SDK, not served): reports the
// Bluetooth adapter's bonded devices as the printers found.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {

    /** Reports each bonded device, then the end; runs on the caller's thread (not the main one). */
    public static void findPrinters(Context context, DiscoveryHandler handler) throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new ConnectionException("Bluetooth is not available");
        }
        // Every bonded device counts, printer or not, with no scan; the SDK scans nearby devices
        // for printers.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            handler.foundPrinter(new DiscoveredPrinter(device.getAddress()));
        }
        handler.discoveryFinished();
    }
}
