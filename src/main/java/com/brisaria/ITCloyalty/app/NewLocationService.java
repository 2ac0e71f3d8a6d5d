/*
 * Listens for location updates from the GPS and network providers and feeds each one to the object
 * LocationFix.getInstance returns. Callers park a Cordova callback through the static
 * requestLocation, which stores it with an accuracy threshold in a map shared by every instance.
 * Each later fix answers and removes every parked callback whose threshold it meets. Updates
 * arrive on the main looper while requestLocation may run on any thread, so both sides lock the
 * map. A start with action "STOP" ends the service, and onDestroy unregisters the listener.
 */
package com.brisaria.ITCloyalty.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps LocationFix up to date from the GPS and network providers while it runs; the action "STOP"
 * stops it. requestLocation answers a Cordova callback with the next fix as "lat~lng~accuracy~time".
 */
public class NewLocationService extends Service implements LocationListener {

    private static final Logger logger = LoggerFactory.getLogger(NewLocationService.class);
    /** Milliseconds between two updates asked of a provider. */
    public static final long UPDATE_INTERVAL = 10000;
    /** Callbacks waiting for a fix, each with the accuracy of the fix held when it asked. */
    private static final Map<CallbackContext, Double> waiting = new LinkedHashMap<>();
    /**
     * Set in onCreate and used by onStartCommand and onDestroy, so it is never null once the
     * service has started.
     */
    private LocationManager locationManager;

    /**
     * Answers the callback with the next fix that is no less accurate than currentAccuracy (any fix
     * when currentAccuracy is 0, that is when none is held).
     */
    public static void requestLocation(double currentAccuracy, CallbackContext callbackContext) {
        // The lock matches the one in onLocationChanged. Putting the same callback again replaces
        // its threshold but keeps its place in the LinkedHashMap's order.
        synchronized (waiting) {
            waiting.put(callbackContext, currentAccuracy);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service, and that case falls
        // through to listening again.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the service after this stop.
            return START_NOT_STICKY;
        }
        // Asked on every start: one after the permission is granted or a provider is turned on makes it listen.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // A minimum distance of 0 means updates are limited by time alone, at most one
                    // every 10000 ms per provider. Passing the main looper makes onLocationChanged
                    // run on the main thread.
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // The exception is caught per provider, so a refusal for one provider does not
                // stop the loop from trying the other.
                logger.error("No location permission for " + provider, e);
            }
        }
        // START_STICKY lets the system restart the service after it is killed. That restart brings
        // a null intent, which passes the STOP check.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both providers were registered with this same listener, so this one call stops the
        // updates from both.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationFix fix = LocationFix.getInstance();
        fix.update(location);
        synchronized (waiting) {
            for (Iterator<Map.Entry<CallbackContext, Double>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<CallbackContext, Double> entry = it.next();
                // A threshold of 0 takes any fix. Otherwise the fix must be at least as accurate:
                // with a threshold of 20, a fix accuracy of 15 answers the callback, while 30
                // leaves it waiting for a later fix.
                if (entry.getValue() == 0 || fix.getAccuracy() <= entry.getValue()) {
                    // The entry is removed through the iterator, which avoids a
                    // ConcurrentModificationException, and removal before sending means each
                    // callback is answered only once.
                    it.remove();
                    entry.getKey().sendPluginResult(new PluginResult(PluginResult.Status.OK, fix.toString()));
                }
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is only ever started and stopped.
        return null;
    }
}
