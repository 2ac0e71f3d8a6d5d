package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** File downloads through DownloadQueue, and DownloadService's queue timer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * A job as GCMPlugin's download action builds it (the address as fileName, the name to save under
     * as blobKey); image jobs set the same three fields, the other way round.
     */
    private static DownloadJob job(String url, String uniqueId, String dir) {
        DownloadJob job = new DownloadJob();
        job.setFileName(url);
        job.setDirPath(dir);
        job.setBlobKey(uniqueId);
        return job;
    }

    @Test
    public void anEqualJobIsNotAddedTwiceWhileQueuedOrUnderWay() throws Exception {
        File dir = Files.createTempDirectory("downloads").toFile();
        // Port 0 takes any free port. The connection waits in the backlog until accept below, so
        // the download stays in flight for as long as the test needs.
        try (ServerSocket stalling = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + stalling.getLocalPort() + "/report.pdf";
            DownloadQueue.add(job(url, "report.pdf", "file://" + dir + "/"));
            // Same address and directory but a different saved name is not the same job.
            assertFalse(DownloadQueue.contains(job(url, "other.pdf", dir.getPath())));

            try (Socket request = stalling.accept()) {
                assertTrue(DownloadQueue.contains(job(url, "report.pdf", dir.getPath())));
                assertFalse(DownloadService.isNotDownloading(url));
                // a body shorter than announced: the download fails and leaves no file
                request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nhalf".getBytes());
            }
            // The failure happens on the worker's thread, so the test polls until the job has left
            // the queue instead of checking at once.
            Jobs.await("the failed job", () -> !DownloadQueue.contains(job(url, "report.pdf", dir.getPath())));
            assertEquals(0, dir.list().length);
            assertTrue(DownloadService.isNotDownloading(url));
        }
    }

    @Test
    public void queueTimerAppliesThePendingUserIdOnTheCountedPolls() throws Exception {
        Jobs.createTables(RuntimeEnvironment.getApplication());
        DownloadService.pendingUserId = "u1";
        Robolectric.buildService(DownloadService.class).create();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Duration poll = Duration.ofMillis(DownloadService.pollIntervalMillis);

        // The first tick, after queueInitialDelay, applies u1 straight away.
        looper.idleFor(Duration.ofMillis(DownloadService.queueInitialDelay));
        assertEquals("u1", CommonUtilities.USER_ID);
        DownloadService.pendingUserId = "u2";
        // Fifteen more polls leave u1 in place even though u2 is pending. The sixteenth applies
        // it, so while an id is pending it is taken on every sixteenth poll counted from the
        // first.
        looper.idleFor(poll.multipliedBy(15));
        assertEquals("u1", CommonUtilities.USER_ID);
        looper.idleFor(poll);
        assertEquals("u2", CommonUtilities.USER_ID);
        // with no pending id, the 16th poll stops counting and every later poll checks again
        DownloadService.pendingUserId = "";
        looper.idleFor(poll.multipliedBy(16));
        DownloadService.pendingUserId = "u3";
        // A single poll is enough here, unlike the sixteen that u2 needed.
        looper.idleFor(poll);
        assertEquals("u3", CommonUtilities.USER_ID);
    }
}
