/*
 * Loads the settings JSON from the class path on first use and keeps that single object for the
 * whole process, so every reader shares it. Client and default configurations are handed out as
 * deep copies that callers may change freely. The data sync runs on one background thread: the
 * first scheduleJob call creates it, and later calls queue extra passes behind any pass under way.
 */
package com.brisaria.ITCloyalty.app;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's settings, read once from the settings file app_config.json shipped with the code (on the
 * class path, so no Context is needed). Missing keys read as "". getConfig and getAll give the
 * live settings, so a value put there is seen by every later read. scheduleJob runs the app's
 * background jobs.
 */
public class AppConfig {

    private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);
    private static JSONObject config;
    /** Minutes between two passes of the background data sync. */
    public static final long SYNC_INTERVAL_MINUTES = 15;
    private static ScheduledExecutorService syncExecutor;

    public static synchronized JSONObject getConfig() {
        if (config == null) {
            try (InputStream in = AppConfig.class.getResourceAsStream("/app_config.json");
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                config = new JSONObject(scanner.next());
            } catch (Exception e) {
                // Any failure while opening, reading or parsing ends here; the empty object kept
                // below makes every key read as "" and the file is not tried again.
                logger.error("Settings not loaded", e);
                config = new JSONObject();
            }
        }
        return config;
    }

    public static JSONObject getAll() {
        return getConfig();
    }

    public static String getValue(String key) {
        return getConfig().optString(key, "");
    }

    public static String get(String key) {
        return getValue(key);
    }

    /** A copy of the named client's file configuration, or of the default one when it has none. */
    public static JSONObject getClientConfig(String className) {
        JSONObject clients = getConfig().optJSONObject("clientConfigs");
        JSONObject client = clients == null ? null : clients.optJSONObject(className);
        // A missing clientConfigs section and a missing entry for className both fall back to the
        // default configuration.
        return client == null ? getDefaultConfig() : copy(client);
    }

    public static JSONObject getDefaultConfig() {
        JSONObject defaults = getConfig().optJSONObject("defaultConfig");
        return defaults == null ? new JSONObject() : copy(defaults);
    }

    /**
     * RUN_BACKGROUND_DATA_SYNC_JOB: the first call starts the data sync, one pass now and then one
     * every SYNC_INTERVAL_MINUTES; a later call (a new login, say) runs one more pass now.
     */
    public static synchronized void scheduleJob(String jobName) {
        if (!"RUN_BACKGROUND_DATA_SYNC_JOB".equals(jobName)) {
            logger.error("Unknown job " + jobName);
        } else if (syncExecutor == null) {
            syncExecutor = Executors.newSingleThreadScheduledExecutor();
            // The delay counts from the end of one pass, so a pass that takes 5 minutes makes the
            // next begin 20 minutes after it started, and passes never overlap.
            syncExecutor.scheduleWithFixedDelay(AppConfig::syncPendingJobs, 0, SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES);
        } else {
            // Runs on the same single thread, so this extra pass waits for any pass under way
            // instead of running beside it.
            syncExecutor.execute(AppConfig::syncPendingJobs);
        }
    }

    /**
     * One pass of the data sync: each stored job that is still to be sent (neither submitted nor
     * a draft kept with "Save") goes to the server, its data first and its images on a later pass.
     */
    private static void syncPendingJobs() {
        // Every exception is caught, because one escaping a scheduled task would stop all its
        // later runs.
        try {
            for (DataInventoryXML.DataInventoryModel model : new DataInventoryXML().getInventoryModels()) {
                if ("submitted".equalsIgnoreCase(model.getStatus()) || "Save".equalsIgnoreCase(model.getUploadChoice())) {
                    continue;
                }
                // Caught per job so one failing upload does not keep the remaining jobs from being
                // tried in this pass.
                try {
                    ServerUtilities.processDataInventoryModel(model);
                } catch (Exception e) {
                    logger.error("Sync of job " + model.getReqid() + " failed", e);
                }
            }
        } catch (Exception e) {
            logger.error("Background sync failed", e);
        }
    }

    /**
     * Copies by writing the object out as text and parsing it again, so nested objects and arrays
     * are new too.
     */
    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
