/*
 * Started service that only stores the system location manager in a static field; it does no work
 * per start and allows no binding.
 */
package com.brisaria.ITCloyalty.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Runs when AppConstants.LOCATION_SERVICE_ENABLED; gives GCMPlugin the location manager it reads the
 * last known locations from.
 */
public class LocationService extends Service {

    /**
     * Null until onCreate has run.
     */
    public static LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
