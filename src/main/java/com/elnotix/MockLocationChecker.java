package com.elnotix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin whose "check" action reports whether location fixes come from a mock provider.
 */
public class MockLocationChecker extends CordovaPlugin {

   private int           permissionRequestCode  = 0;
   LocationListener      locationListener;
   boolean               gpsEnabled             = false;
   boolean               networkEnabled         = false;
   private String        provider               = "";
   private boolean       listenerRegistered     = false;
   private JSONArray     locationArray          = new JSONArray();
   private JSONObject    locationInfo           = new JSONObject();
   private String        lastMockInfo;
   private CallbackContext permissionCallback;

   /**
    * Day-first, 24-hour pattern, in the device's default locale and time zone.
    */
   private String formatDate( Date date ) {
      return new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( date );
   }

   @Override
   public boolean execute( String action, JSONArray args, CallbackContext callbackContext ) throws JSONException {
      if( action.equals( "check" ) ) {
         // Before API 18 the answer comes from the global "mock_location" setting, where "0" means
         // off.
         if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            if( Settings.Secure.getString( cordova.getActivity().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION ).equals( "0" ) )
               locationInfo.put( "info", "mock-false" );
            else
               locationInfo.put( "info", "mock-true" );
            if( locationArray.length() == 0 ) locationArray.put( locationInfo );
            callbackContext.success( locationArray );
         } else {
            LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE );
            // Get Gps and network status
            gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
            // Pick the provider to request updates from; network wins when both are enabled
            if( gpsEnabled || networkEnabled ) {
               if( gpsEnabled )
                  provider = LocationManager.GPS_PROVIDER;
               if( networkEnabled )
                  provider = LocationManager.NETWORK_PROVIDER;
            }

            // The listener captures the callbackContext of the "check" call that registers it, so
            // every later fix is reported to that call.
            if( !listenerRegistered ) { // register listener just one time

               // Define a listener that responds to location updates
               locationListener = new LocationListener() {
                  public void onLocationChanged( Location l ) {
                     Date date = new Date( l.getTime() );
                     String sDateTimeFormated = formatDate( date );
                     
                     Log.e( "DATA-GPS", "Lat:" + l.getLatitude() + " - Long:" + l.getLongitude() + " - Data e hora:" + sDateTimeFormated );
                     
                     // Latitude and longitude
                     try {
                        locationInfo.put( "lat", l.getLatitude() );
                        locationInfo.put( "long", l.getLongitude() );
                        locationInfo.put( "time", l.getTime() );
                        locationInfo.put( "formatTime", sDateTimeFormated );
                        // Putting null removes "extra" from the object.
                        locationInfo.put( "extra", null );
                        if( l.isFromMockProvider() ) {
                           locationInfo.put( "info", "mock-true" );
                           lastMockInfo = "mock-true";
                        }else{
                           locationInfo.put( "info", "mock-false" );
                           lastMockInfo = "mock-false";
                        }
                        
                        // The array only ever holds this one locationInfo object. Later fixes
                        // update that object in place, so the array always shows the latest fix.
                        if( locationArray.length() == 0 ) locationArray.put( locationInfo );
                        
                        Log.e( "GPS-LOCATION-ARRAY", locationArray.toString() );
                        callbackContext.success( locationArray );
                        
                     } catch( JSONException e ) {
                        e.printStackTrace();
                        callbackContext.error( e.toString() );
                     }
                  }

                  public void onProviderDisabled( String provider ) {}

                  public void onProviderEnabled( String provider ) {}

                  public void onStatusChanged( String provider, int status, Bundle extras ) {}
               };

               // Without the permission nothing can be registered yet: the user's answer comes to
               // onRequestPermissionResult, which goes on with this call once granted. After a
               // denial the user is not asked again and the call fails.
               if( ContextCompat.checkSelfPermission( cordova.getActivity(),Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                  permissionCallback = callbackContext;
                  if( !ActivityCompat.shouldShowRequestPermissionRationale( cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) )
                     cordova.requestPermission( this, permissionRequestCode, Manifest.permission.ACCESS_FINE_LOCATION );
                  else
                     callbackContext.error( "Location permission not granted" );
                  return true;
               }

               // With neither provider enabled there is nothing to listen to yet: the call fails and
               // a later call tries again.
               if( !gpsEnabled && !networkEnabled ) {
                  callbackContext.error( "Location is off" );
                  return true;
               }
               // Updates come at most every 15000 ms (15 s), with no minimum distance. The flag is
               // set only once the listener is registered, so a call whose request throws leaves
               // it for the next call; after that, calls only return the array.
               // Register the listener with the Location Manager to receive location updates
               locationManager.requestLocationUpdates( provider, 15000, 0, locationListener );
               listenerRegistered = true;
            }else{
               // This is empty until the first fix arrives.
               callbackContext.success(locationArray);
            }
         }
         return true;
      }
      return false;
   }

   @Override
   public void onRequestPermissionResult( int requestCode, String[] permissions, int[] grantResults ) throws JSONException {
      if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
         execute( "check", new JSONArray(), permissionCallback );
      else
         permissionCallback.error( "Location permission not granted" );
   }

   @Override
   public void onDestroy() {
      if( listenerRegistered )
         ( (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE ) ).removeUpdates( locationListener );
   }
}
