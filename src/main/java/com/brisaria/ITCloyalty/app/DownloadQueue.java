/*
 * Holds the jobs in a blocking queue that one processor thread drains, plus a set for duplicate
 * checks keyed by DownloadJob's equality.
 */
package com.brisaria.ITCloyalty.app;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The download jobs waiting for DownloadProcessor, which this class starts once on first use. A job
 * counts as present from add until FileDownloader has finished it, so an equal job is not fetched
 * twice at the same time.
 */
public class DownloadQueue {

    private static final BlockingQueue<DownloadJob> queue = new LinkedBlockingQueue<DownloadJob>();
    /** Jobs queued or under way. */
    private static final Set<DownloadJob> jobs = Collections.synchronizedSet(new HashSet<DownloadJob>());

    static {
        // Runs when the class is first used, so one processor thread exists per process.
        new Thread(new DownloadProcessor(queue), "DownloadProcessor").start();
    }

    public static boolean contains(DownloadJob job) {
        return jobs.contains(job);
    }

    public static void add(DownloadJob job) {
        // add returns false for a job equal to one queued or under way, and that job is dropped.
        if (jobs.add(job)) {
            // Known to DownloadService.isNotDownloading (GCMPlugin check, queuesize) until FileDownloader ends it.
            DownloadService.inProgressUrls.add(FileDownloader.address(job));
            // Queued only after it joins the set and the in-progress addresses, so contains is
            // already true when the processor takes it.
            queue.add(job);
        }
    }

    /** Called by FileDownloader when the job is done, whether it succeeded or not. */
    static void finished(DownloadJob job) {
        jobs.remove(job);
    }
}
