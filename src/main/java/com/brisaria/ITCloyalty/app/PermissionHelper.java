/*
 * Asks the system for runtime permissions on the web app's behalf through one shared instance. It
 * keeps the callback and activity of the latest request and answers that callback when the
 * activity passes on the result. Only one request is tracked at a time, because a new
 * requestPermissions replaces the kept callback.
 */
package com.brisaria.ITCloyalty.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

/**
 * Asks for permissions on behalf of the web app and answers it once the user has chosen: "GRANTED"
 * when all were granted, else an error listing the ones denied.
 */
public class PermissionHelper {

    private static final PermissionHelper instance = new PermissionHelper();
    /**
     * Null when no request is waiting. handlePermissions clears it after answering.
     */
    private CallbackContext callbackContext;
    private Activity activity;

    public static PermissionHelper getInstance() {
        return instance;
    }

    /** Keeps the callback for handlePermissions and asks the system. */
    public void requestPermissions(CallbackContext callbackContext, String[] permissions, int requestCode,
                                   Activity activity) {
        this.callbackContext = callbackContext;
        this.activity = activity;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Answers the kept callback for the permissions the user was just asked about. */
    public void handlePermissions(String[] permissions) {
        // Returns when no request is pending or the request was already answered, so a repeated
        // result sends nothing.
        if (callbackContext == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Checks each permission's current state rather than the result array, so a permission
            // granted earlier also counts. Two denied permissions give an error such as
            // "android.permission.CAMERA,android.permission.READ_PHONE_STATE".
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callbackContext.success("GRANTED");
        } else {
            callbackContext.error(String.join(",", denied));
        }
        // Clearing the callback means each request gets exactly one answer, and a new request must
        // be made before another result can reach the web app.
        callbackContext = null;
    }

    /** Opens the app's page of the system settings, where its permissions are switched on. */
    public void openPermissionsDialog(CordovaInterface cordova) {
        // The "package:" URI selects which app's details page opens.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + AppConstants.packageName));
        cordova.getActivity().startActivity(intent);
    }
}
