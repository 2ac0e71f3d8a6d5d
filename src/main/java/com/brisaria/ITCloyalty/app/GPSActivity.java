/*
 * Checks through Google Play services whether the device's location settings satisfy a
 * high-accuracy request, asks the user to turn location on when the check says that can be fixed,
 * and then finishes. onStart connects a client, builds the request, wraps it in a settings request
 * and starts the check. The check's result arrives in onResult, and a shown dialog's answer
 * arrives in onActivityResult. Every outcome set here finishes with RESULT_OK and an "isGPSOn"
 * extra of "Y" or "N", so the caller reads the extra rather than the result code.
 */
package com.brisaria.ITCloyalty.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.apache.cordova.CordovaActivity;

public class GPSActivity extends CordovaActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {

    protected LocationRequest locationRequest;
    protected LocationSettingsRequest settingsRequest;

    // Google client to interact with Google API
    private GoogleApiClient apiClient;

    /**
     * Building the GoogleApi client
     */
    protected synchronized void connectApiClient() {
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        apiClient.connect();
    }

    /**
     * Method to build the settings request.
     */
    protected void buildSettingsRequest() {
        // Reads locationRequest, so createLocationRequest must run first. setAlwaysShow(true) asks
        // for the enable dialog whenever the check needs one.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        settingsRequest = builder.build();

    }

    /**
     * Method to check the location settings
     */
    protected void checkLocationSettings() {
        // Uses apiClient and settingsRequest as set by the earlier calls in onStart; the answer is
        // delivered to this activity's onResult.
        PendingResult<LocationSettingsResult> pendingResult =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest);

        pendingResult.setResultCallback(this);
    }

    protected void createLocationRequest(int locationPriority) {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(locationPriority);
    }

    @Override
    public void onResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Intent gpsIntent = new Intent();
                gpsIntent.putExtra("isGPSOn", "Y");
                // The result code is RESULT_OK for "N" as well, and the extra carries the actual
                // answer.
                setResult(RESULT_OK, gpsIntent);
                finish();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(GPSActivity.this, 1);
                    break;
                } catch (IntentSender.SendIntentException e) {
                    // The dialog cannot be shown, so this goes on to the "N" below.
                }
            // Settings that cannot be changed here, a failed check, or a dialog that cannot be
            // shown: location stays off, "N".
            default:
                Intent gpsOffIntent = new Intent();
                gpsOffIntent.putExtra("isGPSOn", "N");
                setResult(RESULT_OK, gpsOffIntent);
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the one the resolution dialog was started with, is handled. A
        // result code other than OK or CANCELED leaves the activity open with no result set.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Intent gpsIntent = new Intent();
                        gpsIntent.putExtra("isGPSOn", "Y");
                        setResult(RESULT_OK, gpsIntent);
                        finish();
                        break;
                    case Activity.RESULT_CANCELED:
                        Intent gpsOffIntent = new Intent();
                        gpsOffIntent.putExtra("isGPSOn", "N");
                        setResult(RESULT_OK, gpsOffIntent);
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * The connection callbacks take no action; the settings check is started from onStart rather
     * than here.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        connectApiClient();
        // Order matters: the request is created before buildSettingsRequest reads it, and both
        // exist before the check starts.
        createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
        buildSettingsRequest();
        checkLocationSettings();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart connects a new client on the next start.
        apiClient.disconnect();
    }
}
