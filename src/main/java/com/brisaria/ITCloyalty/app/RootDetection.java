/*
 * Treats the device as rooted on the first sign it finds: build tags containing "test-keys", or
 * any of the listed su or Superuser paths existing. Otherwise it returns false.
 */
package com.brisaria.ITCloyalty.app;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a build signed with test keys, or an su binary or Superuser app
 * in one of the usual places.
 */
public class RootDetection {

    private static final String[] ROOT_FILES = {"/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

    public boolean isRooted() {
        // Build.TAGS can be null, so it is checked before contains is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_FILES) {
            // Only the file's presence counts; whether it can be run is not checked.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
