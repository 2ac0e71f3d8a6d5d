/*
 * Stores each entry as keys sharing its name as prefix, such as "NotificationConfig.millis",
 * ".date" and ".message", in one XML properties file. Every read and write loads the whole file
 * again, and each write replaces the file through a temporary one. The create and update methods
 * do the same write; update just uses the fixed names.
 */
package com.brisaria.ITCloyalty.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Named entries kept in the config xml file (config.xml) of a directory: "LogsConfig" holds
 * when the log cleaner last ran, "NotificationConfig" the latest notification.
 */
public class ConfigStore {

    private static final String LOGS = "LogsConfig";
    private static final String NOTIFICATION = "NotificationConfig";

    private final File file;

    /**
     * Creates the directory at once, so a write only needs to create the file itself.
     */
    public ConfigStore(String directory) {
        new File(directory).mkdirs();
        file = new File(directory, "config.xml");
    }

    /** The entry of that name, or null when it was never written. */
    public ConfigEntry getEntry(String name) throws IOException {
        Properties entries = load();
        // Presence is judged by the ".millis" key alone, which every write sets.
        return entries.containsKey(name + ".millis") ? new ConfigEntry(name, entries) : null;
    }

    public void createLogsConfig(String name, String millis, String date) throws IOException {
        write(name, millis, date, null);
    }

    public void updateLogsConfig(String millis, String date) throws IOException {
        write(LOGS, millis, date, null);
    }

    public void createNotificationConfig(String name, String time, String millis, String message) throws IOException {
        write(name, millis, time, message);
    }

    public void updateNotificationConfig(String time, String millis, String message) throws IOException {
        write(NOTIFICATION, millis, time, message);
    }

    /**
     * Load, change, store: keys of other entries survive, and a second write to one name replaces
     * its millis and date. Synchronized on this object, so writes through one store do not
     * interleave.
     */
    private synchronized void write(String name, String millis, String date, String message) throws IOException {
        Properties entries = load();
        entries.setProperty(name + ".millis", millis);
        entries.setProperty(name + ".date", date);
        // A null message leaves any earlier message of this entry in place.
        if (message != null) {
            entries.setProperty(name + ".message", message);
        }
        // written whole beside the file and then moved over it, so a reader never sees half of it
        File written = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(written)) {
            entries.storeToXML(out, null);
        }
        // When the move fails the old file stays as it was and the caller gets an IOException.
        if (!written.renameTo(file)) {
            throw new IOException("Config not saved: " + file);
        }
    }

    private Properties load() throws IOException {
        Properties entries = new Properties();
        // No file yet gives an empty set, so getEntry answers null and the first write creates the
        // file.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                entries.loadFromXML(in);
            }
        }
        return entries;
    }

    /** One stored entry, of which the code reads the date text. */
    public static class ConfigEntry {
        private final String date;

        ConfigEntry(String name, Properties entries) {
            date = entries.getProperty(name + ".date");
        }

        public String getDate() {
            return date;
        }
    }
}
