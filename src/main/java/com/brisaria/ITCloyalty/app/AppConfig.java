package com.brisaria.ITCloyalty.app;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's settings, read once from the settings file app_config.json shipped with the code (on the
 * class path, so no Context is needed). Missing keys read as "". getConfig and getAll give the
 * live settings, so a value put there is seen by every later read.
 */
public class AppConfig {

    private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);
    private static JSONObject config;

    public static synchronized JSONObject getConfig() {
        if (config == null) {
            try (InputStream in = AppConfig.class.getResourceAsStream("/app_config.json");
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                config = new JSONObject(scanner.next());
            } catch (Exception e) {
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
        return client == null ? getDefaultConfig() : copy(client);
    }

    public static JSONObject getDefaultConfig() {
        JSONObject defaults = getConfig().optJSONObject("defaultConfig");
        return defaults == null ? new JSONObject() : copy(defaults);
    }

    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
