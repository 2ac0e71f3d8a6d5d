/*
 * Callers and implementations must agree on the varargs' order and types.
 */
package com.brisaria.ITCloyalty.app;

/**
 * Work handed to ServerUtilities.runAsync, run on a background thread.
 */
public interface JobCallback {
    void run(Object... params);
}
