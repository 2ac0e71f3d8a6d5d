/*
 * Holds one static receiver, so the same object can be registered and later unregistered.
 */
package com.brisaria.ITCloyalty.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * receiver (registered by ApplicateProject for the local broadcast FETCHLOCATION_OREO) starts the
 * location services again from the app in the foreground.
 */
public class LocationServiceRestarterBroadcaster {

    public static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NewLocationService is started every time; LocationService only while the flag is on,
            // read at each broadcast.
            context.startService(new Intent(context, NewLocationService.class));
            if (AppConstants.LOCATION_SERVICE_ENABLED) {
                context.startService(new Intent(context, LocationService.class));
            }
        }
    };
}
