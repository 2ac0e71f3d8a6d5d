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

    public static void download(DownloadJob job) {
        String address = null;
        File part = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The plugin's download and removeCorruptedImage put the address in fileName and the
            // name in blobKey; image jobs the other way round.
            boolean addressInFileName = job.getFileName().matches("(?i)https?://.*");
            address = addressInFileName ? job.getFileName() : job.getBlobKey();
            // Known to DownloadService.isNotDownloading (GCMPlugin check, queuesize) while it runs.
            DownloadService.inProgressUrls.add(address);
            File directory = job.directory();
            File target = new File(directory, addressInFileName ? job.getBlobKey() : job.getFileName());
            directory.mkdirs();
            // Written under a temporary name and renamed once whole: a file that exists under its
            // own name counts as downloaded.
            part = File.createTempFile("download", ".part", directory);
            URLConnection connection = new URL(address).openConnection();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long length = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                length += count;
            }
            out.close();
            if (connection.getContentLengthLong() >= 0 && length != connection.getContentLengthLong()) {
                throw new IOException("got " + length + " of " + connection.getContentLengthLong() + " bytes");
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename to " + target);
            }
            if (job.isUpdateRequired()) {
                Database.update(job.getTableName(), job.getUpdateValues(), job.getUpdateCondition());
            }
        } catch (Exception e) {
            logger.error("Download of " + address + " failed: " + e.getMessage());
            if (part != null) {
                part.delete();
            }
        } finally {
            DateUtils.closeStreams(in, out);
            DownloadService.inProgressUrls.remove(address);
            DownloadQueue.finished(job);
        }
    }
}
