/*
 * Runs an endless consumer loop that blocks on a queue of DownloadJob items and hands each one to
 * a MultiFileDownloader on a fixed thread pool shared by every instance. The pool is sized once,
 * in the static block, to the processor count plus one, falling back to
 * AppConstants.DEFAULT_THREAD_COUNT.
 */
package com.brisaria.ITCloyalty.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.brisaria.ITCloyalty.singlethreadholder.MultiFileDownloader;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProcessor implements Runnable {

    protected BlockingQueue<DownloadJob> queue = null;
    /**
     * Set once in the static block and used only to size the pool.
     */
    private static int threadCount;
    static ExecutorService executor;
    Logger logger = LoggerFactory.getLogger(DownloadProcessor.class);


    public DownloadProcessor(BlockingQueue<DownloadJob> queue) {
        this.queue = queue;
    }

    private void takeAndDownload() throws InterruptedException, JSONException {
        try {
            // take blocks until a job arrives.
            DownloadJob job = queue.take();
            MultiFileDownloader downloadTask = new MultiFileDownloader(job);
            executor.execute(downloadTask);
        } catch (Exception e) {
            // Any failure, including an interrupt during take, is logged here, and the loop in run
            // carries on with the next take.
            logger.error("Error while polling from queue " + e.getMessage());
        }
    }

    static {
        try {
            threadCount = Runtime.getRuntime().availableProcessors();
            // For example, 4 processors give a pool of 5 threads.
            if (threadCount > 0) {
                threadCount += 1;
            } else {
                threadCount = AppConstants.DEFAULT_THREAD_COUNT;
            }
        } catch (Exception e) {
            threadCount = AppConstants.DEFAULT_THREAD_COUNT;
            e.printStackTrace();
        } finally {
            // finally creates the executor even when the sizing above throws.
            executor = Executors.newFixedThreadPool(threadCount);
        }
    }

    @Override
    public void run() {
        // The loop has no exit condition, so the thread running it keeps consuming for as long as
        // it lives.
        while (true) {
            try {
                takeAndDownload();
            } catch (InterruptedException | JSONException e) {
                logger.error("Error inside run of consumer " + e.getMessage());
            }
        }
    }
}
