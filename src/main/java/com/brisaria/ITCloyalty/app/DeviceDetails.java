/*
 * Reads device facts through Build, TelephonyManager, ContextCompat and the global settings,
 * answering JSON text the plugin can pass to the web app; the automatic-time pair lets the page
 * check the setting and, when it is off, send the user to the system screen.
 */
package com.brisaria.ITCloyalty.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the device for the web app: its make and system, its network operator, the state
 * of permissions and of the automatic date and time.
 */
public class DeviceDetails {

    /** A JSON text with the device's manufacturer, model, Android release and SDK, app version and operator. */
    public String getDeviceDetails(TelephonyManager telephonyManager, CordovaInterface cordova) throws JSONException {
        JSONObject details = new JSONObject();
        details.put("manufacturer", Build.MANUFACTURER);
        details.put("model", Build.MODEL);
        details.put("osVersion", Build.VERSION.RELEASE);
        details.put("sdkVersion", Build.VERSION.SDK_INT);
        // org.json's put drops the key when the value is null, so appVersion is absent until
        // APP_VERSION is set.
        details.put("appVersion", CommonUtilities.APP_VERSION);
        details.put("packageName", cordova.getContext().getPackageName());
        // A null manager gives an empty operator name instead of failing.
        details.put("networkOperator", telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName());
        return details.toString();
    }

    /** A JSON text giving each permission "GRANTED" or "DENIED". */
    public static String getPermissionsStatus(Context context, String[] permissions) throws JSONException {
        JSONObject status = new JSONObject();
        for (String permission : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            // An empty array answers "{}"; a repeated permission keeps one key.
            status.put(permission, granted ? "GRANTED" : "DENIED");
        }
        return status.toString();
    }

    /** An app cannot switch the automatic time on itself: this opens the date settings for the user. */
    public void enableAutomaticDateTime(Context context) {
        Intent dateSettings = new Intent(Settings.ACTION_DATE_SETTINGS);
        // Needed because the context may not be an activity, and starting an activity from outside
        // one requires a new task.
        dateSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dateSettings);
    }

    public boolean isAutomaticDateTimeEnabled(Context context) {
        // The 0 default makes a missing setting read as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }
}
