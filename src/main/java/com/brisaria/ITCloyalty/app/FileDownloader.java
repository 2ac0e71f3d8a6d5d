/*
 * Downloads one job on the calling thread, checks the byte count against the server's length, then
 * runs the optional row update. Whatever happens, the finally block removes the address from
 * DownloadService.inProgressUrls and the job from DownloadQueue, so an equal job can be queued
 * again.
 */
package com.brisaria.ITCloyalty.app;

import com.brisaria.ITCloyalty.db.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a DownloadJob's file into its directory and, when the job asks, updates its table row.
 */
public class FileDownloader {

    private static final Logger logger = LoggerFactory.getLogger(FileDownloader.class);

    /**
     * The plugin's download and removeCorruptedImage put the address in fileName and the name in
     * blobKey; image jobs the other way round.
     */
    static String address(DownloadJob job) {
        return addressInFileName(job) ? job.getFileName() : job.getBlobKey();
    }

    private static boolean addressInFileName(DownloadJob job) {
        return job.getFileName().matches("(?i)https?://.*");
    }

    public static void download(DownloadJob job) {
        // Declared outside the try so the catch and finally blocks can see them; address stays
        // null if reading the job failed.
        String address = null;
        File target = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            address = address(job);
            File directory = job.directory();
            directory.mkdirs();
            // Written straight into the target, so the page sees its size grow (checkongoingdownload).
            target = new File(directory, addressInFileName(job) ? job.getBlobKey() : job.getFileName());
            URLConnection connection = new URL(address).openConnection();
            in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long length = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                length += count;
            }
            out.close();
            // A length of -1 means the server gave none, and the check is skipped; otherwise 600
            // bytes read of 1000 announced fails the download.
            if (connection.getContentLengthLong() >= 0 && length != connection.getContentLengthLong()) {
                throw new IOException("got " + length + " of " + connection.getContentLengthLong() + " bytes");
            }
            if (job.isUpdateRequired()) {
                // Only reached once the whole file is written, so the row is not updated for a
                // partial file.
                Database.update(job.getTableName(), job.getUpdateValues(), job.getUpdateCondition());
            }
        } catch (Exception e) {
            logger.error("Download of " + address + " failed: " + e.getMessage());
            if (out != null) {
                // out is set only after the file was opened, so a failure before that deletes
                // nothing.
                target.delete();
            }
        } finally {
            DateUtils.closeStreams(in, out);
            DownloadService.inProgressUrls.remove(address);
            DownloadQueue.finished(job);
        }
    }
}
