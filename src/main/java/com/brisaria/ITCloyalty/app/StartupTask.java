/*
 * Stores the running version under "APP_VERSION" in "APP_DETAILS" and sets DropTables when that
 * version differs from the one stored at the previous start.
 */
package com.brisaria.ITCloyalty.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last step of the start: notes the app version in APP_DETAILS. When the version differs from the
 * one noted at the last start (the app was updated), DropTables is set to "true" for the web app, which
 * reads and resets it through GCMPlugin's AppUpdate action.
 */
public class StartupTask {

    public void start(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);
        String version = CommonUtilities.APP_VERSION;
        // This is null on the first start after install, so DropTables is not set then.
        String noted = prefs.getString("APP_VERSION", null);
        SharedPreferences.Editor editor = prefs.edit().putString("APP_VERSION", version);
        // A stored "2.0" with a running "2.1" sets DropTables to "true". With equal versions only
        // the version is rewritten, and an earlier "true" is left in place.
        if (noted != null && !noted.equals(version)) {
            editor.putString("DropTables", "true");
        }
        // commit writes synchronously, so both values are stored before start returns.
        editor.commit();
    }
}
