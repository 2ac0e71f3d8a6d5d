// Stand-in for the Zebra Link-OS SDK's ConnectionException (printer SDK, not served).
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
