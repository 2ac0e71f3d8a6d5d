/*
 * Stateless helpers that parse or format epoch-millisecond texts and close streams while ignoring
 * close errors.
 */
package com.brisaria.ITCloyalty.app;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date texts in the app's formats, the log cleaner's cut-off, and quiet stream closing.
 */
public class DateUtils {

    /** Upload jobs older than this are removed by the daily log cleaner: 30 days. */
    public static final long LOG_RETENTION_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /** The day of an epoch-millisecond text, as dd-MM-yyyy in India's time zone. */
    public static String formatDate(String millis) {
        // A new formatter per call, since SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        // A text that is not a whole number makes parseLong throw NumberFormatException.
        return format.format(new Date(Long.parseLong(millis)));
    }

    /** Now, as dd-MM-yyyy HH:mm:ss. */
    public static String getCurrentDateTime() {
        // Unlike formatDate, this uses the device's default time zone.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
    }

    /** The cleaner's cut-off for an epoch-millisecond text: that time less the retention. */
    public static long toMillis(String currentMillis) {
        // Example: "3000000000" gives 3000000000 - 2592000000 = 408000000.
        return Long.parseLong(currentMillis) - LOG_RETENTION_MILLIS;
    }

    public static void closeStreams(InputStream in, OutputStream out) {
        closeQuietly(in);
        closeQuietly(out);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do: the stream is finished with
            }
        }
    }
}
