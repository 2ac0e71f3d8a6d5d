// Stand-in for the Zebra Link-OS SDK's DiscoveredPrinter (printer SDK, not served): a printer found by
// discovery, known by its address.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {

    /** The printer's address (a Bluetooth MAC address here). */
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
