/*
 * Shared values for the rest of the app; the settings-backed ones are copied from AppConfig once,
 * when this class first loads, and the rest are plain mutable statics any part can change at run
 * time.
 */
package com.brisaria.ITCloyalty.app;

/**
 * The app's constants and the switches that its parts share at run time.
 */
public class AppConstants {

    /** Package of the classes that LogUpdater loads by name. */
    public static String APP_PACKAGE = "com.brisaria.ITCloyalty.app";
    /**
     * Starts as the code's package and is replaced by AppInitializer.initialize with the running
     * app's; code that reads it earlier gets the default.
     */
    public static String packageName = "com.brisaria.ITCloyalty.app";
    /** The Cordova shell's entry page. */
    public static String DEFAULT_URL = AppConfig.getValue("ENTRY_PAGE");
    public static String gcmSenderId = AppConfig.getValue("SENDER_ID");
    public static boolean LOCATION_SERVICE_ENABLED = false;
    /** Whether the latestUpdate table holds notifications the web app has not read yet. */
    public static boolean latestUpdateRequired = true;

    /** Folder under the external storage's Android/data/<package>/; "files" is the app's own folder. */
    public static String APP_FOLDER = "files";
    public static String LOG_DIRECTORY_NAME = "Logs";
    public static String LOG_FILE_NAME = "applog";
    public static int DEFAULT_THREAD_COUNT = 2;
    /** Payloads longer than this are shown as big text. */
    public static int WEBVIEW_MAX_CHAR_LIMIT = 200;

    /** The upload jobs are kept in the AppsJobs table unless xmlStorageEnabled. */
    public static boolean xmlStorageEnabled = false;
    public static String FileName = "AppsJobs.xml";
    public static String userDirectory = "files";
    /** How long a job stays claimed (isEngaged "Y") before another pass may take it, in ms. */
    public static long engagedTimeLimit = 5 * 60 * 1000;
    /**
     * Like DEFAULT_URL and gcmSenderId, a copy taken at class load, so later changes to the
     * settings object are not seen here.
     */
    public static String customerName = AppConfig.getValue("CUSTOMER_NAME");
    public static boolean isDbAvailable = true;
    public static boolean sqliteConnectionEnabled = false;
}
