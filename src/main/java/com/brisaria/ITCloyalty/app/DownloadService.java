/*
 * Runs as a started Android service that keeps two self-rescheduling timers on Handlers and sets
 * up file logging. The queue timer hands any queued download items to a background task that
 * streams each URL to a file. Once a pending user id is present, the queue timer copies it into
 * the shared user id, and it repeats that copy on every sixteenth poll. The cleaner timer compares
 * a stored "LogsConfig" date with today's. When that entry is missing or its date differs, the
 * cleaner enqueues a log-cleaning request and rewrites the entry. The static fields are shared
 * state, and the log directory the cleaner computes is also where notifications are recorded.
 */
package com.brisaria.ITCloyalty.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service {

    public static String userName;
    /**
     * Read on each queue poll, where a non-empty value becomes the shared user id; null and empty
     * both mean there is nothing to apply.
     */
    public static String pendingUserId = "";
    /**
     * Holds URLs whose download has not finished; downloadFile removes each one in its finally
     * block, and isNotDownloading tests membership with equals.
     */
    public static Vector<String> inProgressUrls = new Vector<String>();
    private static Vector<DownloadItem> downloadQueue = new Vector<DownloadItem>();
    /**
     * Computed once at class load. The log cleaner overwrites it with the app-specific folder when
     * APP_FOLDER is set, and recordNotification then uses that newer path.
     */
    private static String logDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + AppConstants.LOG_DIRECTORY_NAME;
    /**
     * Values are in milliseconds: the queue timer first fires 10 s after onCreate and the cleaner
     * 8 s after, so the cleaner runs first.
     */
    public static int queueInitialDelay = 10000;
    public static int logCleanerInitialDelay = 8000;
    /**
     * Read again on each reschedule, so a change takes effect once the pending post fires; the
     * queue timer resets it to 60 s when it applies a user id.
     */
    public static int pollIntervalMillis = 60000;
    /**
     * Sets 8 hours between cleaner passes (8 × 3,600,000 ms).
     */
    public static long logCleanIntervalMillis = 28800000;
    // -1 until a user id has been applied, then counts polls up to the next refresh
    private static int pollCounter = -1;

    private Handler queueHandler = new Handler();
    private Handler logCleanerHandler = new Handler();
    /**
     * Runs on the looper of the thread that created the service's Handler; the downloads
     * themselves go to an AsyncTask, so this loop only hands them off.
     */
    private Runnable queueRunnable = new Runnable() {
        public void run() {
            Log.v("PeriodicTimerService", "Awake");
            while (downloadQueue.size() > 0) {
                // Snapshots the queue into an array and clears it, so each batch goes to one new
                // task; the loop repeats if more items remain.
                DownloadItem[] download = downloadQueue.toArray(new DownloadItem[0]);
                downloadQueue.clear();
                new DownloadTask().execute(download);
            }
            // Short-circuit: at -1 the counter is not incremented, and the id is checked on every
            // poll. After an id is applied, the counter climbs from 0. The test is true when the
            // counter reads 15, which is the sixteenth later poll (about 16 minutes at 60 s), and
            // the id is applied again then.
            if (pollCounter == -1 || pollCounter++ == 15) {
                if (pendingUserId != null && !pendingUserId.isEmpty()) {
                    CommonUtilities.USER_ID = pendingUserId;
                    pollCounter = 0;
                    pollIntervalMillis = 60 * 1000;
                } else {
                    // No id yet, so the counter stays at -1 and the next poll checks again instead
                    // of waiting 16 polls.
                    pollCounter = -1;
                }
            }
            // Repeat this runnable again after [pollIntervalMillis] milliseconds
            queueHandler.postDelayed(queueRunnable, pollIntervalMillis);
        }
    };
    Logger log = LoggerFactory.getLogger(DownloadService.class);

    private Runnable logCleanerRunnable = new Runnable() {
        public void run() {
            log.info("LogCleaner", "Awake");
            if (AppConstants.APP_FOLDER != null) {
                // Moves the log directory under Android/data/<package>/<APP_FOLDER>. This is the
                // static field, so later notification writes follow it.
                logDirectory = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                        + AppConstants.packageName + "/" + AppConstants.APP_FOLDER + "/"
                        + AppConstants.LOG_DIRECTORY_NAME;
            }
            ConfigStore cs = new ConfigStore(logDirectory);
            try {
                ConfigStore.ConfigEntry configEntry = cs.getEntry("LogsConfig");
                if (configEntry == null) {
                    // Config entry get is failed
                    writeLogConfig(cs, true);
                } else {
                    // Compares the stored formatted date with the formatted current time. Any
                    // difference triggers a clean, not only a later day, and an unchanged date
                    // does nothing on this pass.
                    if (!configEntry.getDate().equals(DateUtils
                            .formatDate("" + Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
                            .getTimeInMillis()))) {
                        log.info("AutoCleanLogs - Date different and it will clean the logs");
                        writeLogConfig(cs, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reschedules itself on every pass, whether or not this pass cleaned or its write failed.
            logCleanerHandler.postDelayed(logCleanerRunnable, logCleanIntervalMillis);
        }

        // Does its work through ServerUtilities.runAsync, so the caller returns before the entry
        // is written. The request is queued before the config is written, so if the write fails,
        // the stored date stays old and the next pass, 8 hours later, queues the request again.
        private void writeLogConfig(final ConfigStore cs, final boolean add) {
            ServerUtilities.runAsync(new JobCallback() {
                @Override
                public void run(Object... params) {
                    try {
                        // One timestamp serves both the request and the stored entry, so the saved
                        // date matches the clean that was requested.
                        String currentDateTime = "" + Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).getTimeInMillis();
                        JSONObject logsCleaner = new JSONObject();
                        logsCleaner.put("methodName", "periodicLogsCleaner");
                        logsCleaner.put("CurrentTimeInMilli", currentDateTime);
                        RequestSender.enqueue(logsCleaner);
                        log.info("AutoLogDelete: Added to JobsQueue");

                        // add is true only when no LogsConfig entry could be read; otherwise the
                        // existing entry is updated.
                        if (add) {
                            cs.createLogsConfig("LogsConfig", currentDateTime,
                                    DateUtils.formatDate(currentDateTime));
                            log.info("AutoLogDelete: Created config xml file");
                        } else {
                            cs.updateLogsConfig(currentDateTime,
                                    DateUtils.formatDate(currentDateTime));
                            log.info("AutoLogDelete: Updated config xml file");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Opens the URL, then reads it again through openStream and copies it to the item's directory
     * and file name. IOExceptions, including malformed URLs, are printed and swallowed so the
     * batch goes on. Any other exception escapes to DownloadTask.
     */
    private static void downloadFile(DownloadItem item) {
        BufferedInputStream is = null;
        OutputStream os = null;

        try {
            URL url = new URL(item.getUrl());
            URLConnection connection = url.openConnection();
            connection.connect();

            connection.getContentLength();

            // download the file
            is = new BufferedInputStream(url.openStream());
            // Every "file:/" in the directory string is removed before the path is joined with "/"
            // and the file name.
            os = new FileOutputStream(item.getDirectory().replace("file:/", "") + "/" + item.getFileName());

            // Reads at most 1024 bytes at a time and writes only the count actually read.
            byte data[] = new byte[1024];
            int count;
            while ((count = is.read(data)) != -1) {
                // writing data to file
                os.write(data, 0, count);
            }

            // flushing output
            os.flush();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            DateUtils.closeStreams(is, os);
            // The URL leaves the in-progress set when the file is written or the download failed.
            inProgressUrls.remove(item.getUrl());
        }


    }

    /**
     * Returns true when no unfinished download holds this exact URL string.
     */
    public static boolean isNotDownloading(String url) {
        return !inProgressUrls.contains(url);
    }

    /**
     * Stores a message under "NotificationConfig" in the current log directory, creating the entry
     * when it cannot be read and updating it otherwise. Failures are printed, not thrown.
     */
    public static void recordNotification(String message) {
        ConfigStore cs = new ConfigStore(logDirectory);
        try {
            ConfigStore.ConfigEntry configEntry = cs
                    .getEntry("NotificationConfig");
            if (configEntry == null) {
                // Config entry get is failed
                writeNotificationEntry(message, cs, true);
            } else {
                writeNotificationEntry(message, cs, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeNotificationEntry(String message, ConfigStore cs, boolean add) {
        try {
            // Formatting and then parsing drops the milliseconds, so the stored millis are whole
            // seconds: 10:15:30.842 becomes the millis of 10:15:30.000. Both steps use the default
            // time zone.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date();
            String notificationTime = dateFormat.format(date);
            Date localDate = dateFormat.parse(notificationTime);
            String notificationMillis = localDate.getTime() + "";
            if (add) {
                cs.createNotificationConfig("NotificationConfig",
                        notificationTime, notificationMillis, message);
            } else {
                cs.updateNotificationConfig(notificationTime, notificationMillis, message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts both timers before the logging setup, so the timers start even if setup throws.
     * setupLogging, RequestSender.start and AppSetup.configure run in that order, and an exception
     * in one skips the rest and is logged.
     */
    @Override
    public void onCreate() {
        log.error("DownloadService Started");
        // Start downloadQueue for pending downloads (synchronizing data)
        queueHandler.postDelayed(queueRunnable, queueInitialDelay);
        if (logCleanerHandler != null) {
            logCleanerHandler.postDelayed(logCleanerRunnable, logCleanerInitialDelay);
        }
        AppConfig.scheduleJob("RUN_BACKGROUND_DATA_SYNC_JOB");
        try {
            setupLogging();
            RequestSender.start();
            AppSetup.configure();
            log.info("Confugurations Done.");
        } catch (Exception e) {
            log.error("Error while initializing. " + e.getMessage());
        }
    }

    /**
     * Configures logback to write rolling daily log files.
     */
    private void setupLogging() {
        // Resetting discards any logback configuration already loaded; the code below builds the
        // file appender by hand.
        final ch.qos.logback.classic.LoggerContext context = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        String logDir = "";
        if (AppConstants.APP_FOLDER != null) {
            logDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                    + AppConstants.packageName + "/" + AppConstants.APP_FOLDER;
        } else {
            logDir = Environment.getExternalStorageDirectory().getPath();
        }

        ch.qos.logback.core.rolling.RollingFileAppender<ch.qos.logback.classic.spi.ILoggingEvent> rfAppender = new ch.qos.logback.core.rolling.RollingFileAppender<>();
        rfAppender.setAppend(true);
        rfAppender.setContext(context);

        rfAppender.setFile(logDir + "/" + AppConstants.LOG_FILE_NAME + ".txt");

        ch.qos.logback.core.rolling.TimeBasedRollingPolicy<ch.qos.logback.classic.spi.ILoggingEvent> rollingPolicy = new ch.qos.logback.core.rolling.TimeBasedRollingPolicy<>();
        // A %d with no pattern rolls the file daily, and a max history of 3 removes older rolled
        // files.
        rollingPolicy.setFileNamePattern(logDir + "/" + AppConstants.LOG_FILE_NAME + ".%d.txt");
        rollingPolicy.setMaxHistory(3);
        // The policy and the encoder are each given their context and started before
        // rfAppender.start(), so the appender begins with both ready.
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.setContext(context);
        rollingPolicy.start();

        rfAppender.setRollingPolicy(rollingPolicy);

        ch.qos.logback.classic.encoder.PatternLayoutEncoder layoutEncoder = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();

        layoutEncoder.setPattern("%d{dd:MM HH:mm:ss.SSS} [%thread] %-5level - %msg%n");
        layoutEncoder.setContext(context);
        layoutEncoder.start();

        rfAppender.setEncoder(layoutEncoder);
        rfAppender.start();

        final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory
                .getLogger(Logger.ROOT_LOGGER_NAME);
        // With the root at WARN, info calls such as the cleaner's progress messages are filtered
        // out, and only warn and error lines reach the file.
        rootLogger.setLevel(ch.qos.logback.classic.Level.WARN);
        rootLogger.addAppender(rfAppender);

        // Prints logback's internal status messages, which show whether the appender and policy
        // started.
        ch.qos.logback.core.util.StatusPrinter.print(context);

    }

    @Override
    public void onDestroy() {
        // Always call the superclass
        super.onDestroy();
        // Removing the pending posts stops both timers, because each continues only by reposting
        // itself; a DownloadTask already running is not cancelled.
        queueHandler.removeCallbacks(queueRunnable);
        logCleanerHandler.removeCallbacks(logCleanerRunnable);
    }

    public void startSyncJob(Context context) {
        try {
            AppConfig.scheduleJob("RUN_BACKGROUND_DATA_SYNC_JOB");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is started only, so binding returns no interface.
        return null;
    }

    /**
     * Downloads a batch in order on a background thread. It returns false at the first exception
     * that escapes downloadFile, leaving the rest of that batch undone; otherwise it returns true.
     */
    class DownloadTask extends AsyncTask<DownloadItem, Void, Boolean> {

        protected Boolean doInBackground(DownloadItem... downloads) {
            try {
                for (DownloadItem download : downloads) {
                    DownloadService.downloadFile(download);
                }
            } catch (Exception ex) {
                return false;
            }

            return true;
        }

    }

}
