// Stand-in for the Zebra Link-OS SDK's BluetoothConnection (printer SDK, not served): opens only to a
// bonded device, and what is written to it is kept per address, where a run can read it (printed).
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothConnection {

    private static final Map<String, ByteArrayOutputStream> PRINTED = new ConcurrentHashMap<>();

    private final String macAddress;
    private ByteArrayOutputStream out;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getAddress().equals(macAddress)) {
                    out = PRINTED.computeIfAbsent(macAddress, a -> new ByteArrayOutputStream());
                    return;
                }
            }
        }
        throw new ConnectionException("Could not connect to device: " + macAddress);
    }

    /**
     * Bytes go to an in-memory buffer per address, shared by every connection to it and kept after
     * close, instead of going over Bluetooth as in the Zebra SDK.
     */
    public void write(byte[] data) throws ConnectionException {
        if (out == null) {
            throw new ConnectionException("The connection is not open");
        }
        synchronized (out) {
            out.write(data, 0, data.length);
        }
    }

    public void close() {
        out = null;
    }

    /** Everything printed on the printer at this address so far, as text ("" for none). */
    public static String printed(String macAddress) {
        ByteArrayOutputStream printed = PRINTED.get(macAddress);
        return printed == null ? "" : new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }
}
