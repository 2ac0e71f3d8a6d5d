/*
 * One shared instance, created when the class loads; writes come only from this package through
 * update, and every read and write holds its lock.
 */
package com.brisaria.ITCloyalty.app;

import android.location.Location;

/**
 * The latest location fix NewLocationService received; all zero until the first one.
 */
public class LocationFix {

    private static final LocationFix instance = new LocationFix();
    private double latitude;
    private double longitude;
    private double accuracy;
    private long time;

    public static LocationFix getInstance() {
        return instance;
    }

    synchronized void update(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        time = location.getTime();
    }

    public synchronized double getLatitude() {
        return latitude;
    }

    public synchronized double getLongitude() {
        return longitude;
    }

    public synchronized double getAccuracy() {
        return accuracy;
    }

    public synchronized long getTime() {
        return time;
    }

    /** The fix as "lat~lng~accuracy~time". */
    public synchronized String toString() {
        // Reads all four values under one lock, so they belong to one fix, while separate getter
        // calls may mix two; before any fix it gives "0.0~0.0~0.0~0".
        return latitude + "~" + longitude + "~" + accuracy + "~" + time;
    }
}
