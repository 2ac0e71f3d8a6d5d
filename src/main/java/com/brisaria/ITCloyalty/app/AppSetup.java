/*
 * Creates the images and log folders under the app's external data folder; since the path uses
 * AppConstants.packageName, it should run after AppInitializer.initialize.
 */
package com.brisaria.ITCloyalty.app;

import android.os.Environment;

import java.io.File;

/**
 * Prepares the app's folders on external storage: the images folder that downloads write into
 * and the log folder.
 */
public class AppSetup {

    public static void configure() {
        String appFolder = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + AppConstants.packageName + "/" + AppConstants.APP_FOLDER;
        new File(appFolder, "images").mkdirs();
        new File(appFolder, AppConstants.LOG_DIRECTORY_NAME).mkdirs();
    }
}
