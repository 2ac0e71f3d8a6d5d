/*
 * Keeps the application context in a static field once onCreate runs, so code without its own
 * context can reach it; getContext throws until then.
 */
package com.brisaria.ITCloyalty.app;

import android.content.Context;

public class ApplicateApp extends androidx.multidex.MultiDexApplication {

    private static Context appContext;

    public static Context getContext() {
        if (appContext == null) {
            throw new IllegalArgumentException("Context is not loaded");
        }
        return appContext;
    }

    @Override
    public void onCreate() {
        appContext=getApplicationContext();
        super.onCreate();
    }



}
