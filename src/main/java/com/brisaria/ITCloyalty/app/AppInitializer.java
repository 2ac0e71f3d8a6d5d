/*
 * Copies the running app's package name into AppConstants, for the path built in
 * AppSetup.configure.
 */
package com.brisaria.ITCloyalty.app;

import android.content.Context;

/**
 * Fills the app's constants that come from the running app.
 */
public class AppInitializer {

    public void initialize(Context context) {
        AppConstants.packageName = context.getPackageName();
    }
}
