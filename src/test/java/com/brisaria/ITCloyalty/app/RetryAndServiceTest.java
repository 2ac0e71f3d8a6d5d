/*
 * Covers the manual retry of stored jobs through the LogUpdater plugin and the background work of
 * DownloadService. Jobs are stored with RequestSender and edited with Jobs.send, and startRefresh
 * runs the retry and returns its final answer. The checks read back the row status and what
 * LocalServer received. The service tests open a ConfigStore on the app's log folder, where the
 * cleaner records its last run, and advance the main looper's clock to trigger the cleaner.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatActivity;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.LogUpdater.LogUpdater;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manual retry of a stored job (LogUpdater) and DownloadService's start and daily log cleaner. */
@RunWith(RobolectricTestRunner.class)
public class RetryAndServiceTest {

    private LocalServer server;
    /**
     * Copy-on-write because plugin results can arrive from another thread while await reads the
     * list.
     */
    private final List<PluginResult> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Jobs.createTables(RuntimeEnvironment.getApplication());
        server = LocalServer.start(0);
        server.addUser("u1", "pw", "login-1");
        // Matches the login token the server holds for u1.
        CommonUtilities.loginToken = "login-1";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the action and gives its final answer (the plugin also sends a kept-open NO_RESULT at once). */
    private String startRefresh(String reqId) throws Exception {
        // A fresh activity per call gives each plugin run its own Cordova interface.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LogUpdater plugin = new LogUpdater();
        plugin.privateInitialize("LogUpdater", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        assertTrue(plugin.execute("startRefresh", new JSONArray().put(reqId), new CallbackContext(reqId, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        }));
        // Waits for exactly two results, so a test that calls this twice must clear results in
        // between.
        Jobs.await("the retry's answer", () -> results.size() == 2);
        for (PluginResult result : results) {
            // Takes the first result whose status is not NO_RESULT, whatever order the two arrived
            // in.
            if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                return result.getStrMessage();
            }
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void startRefreshPostsTheStoredJobAgain() throws Exception {
        // The job is stored as failed, the state a manual retry starts from.
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{\"qty\":1}", "N/A", "POST")
                .put("postStatus", "Failed"));

        // TASK_DONE only reports that the retry ran; the row status and the server's body below
        // confirm the post.
        assertEquals("TASK_DONE", startRefresh("r1"));

        assertEquals("Submitted", Jobs.row("r1").getString("status"));
        assertEquals("{\"qty\":1}", server.submissions.get(0).get("body"));
    }

    @Test
    public void aChildJobIsRetriedOnlyOnceItsParentIsSubmitted() throws Exception {
        // The parent's pKey P1 equals the child's fKey, which links the two jobs.
        RequestSender.send(Jobs.job("parent", server.url("/jobs/orders"), "{}", "N/A", "POST")
                .put("pKey", "P1").put("postStatus", "Pending"));
        RequestSender.send(Jobs.job("child", server.url("/jobs/orders"), "{\"line\":1}", "N/A", "POST")
                .put("fKey", "P1").put("postStatus", "Failed"));

        // While the parent is only Pending, the retry still answers TASK_DONE but leaves the child
        // Failed and posts nothing.
        assertEquals("TASK_DONE", startRefresh("child"));
        assertEquals("Failed", Jobs.row("child").getString("status"));

        results.clear();
        // Marks the parent submitted, after which the next retry of the child goes through.
        Jobs.send("updateStatusByID", "parent", "status", "submitted");
        assertEquals("TASK_DONE", startRefresh("child"));
        assertEquals("Submitted", Jobs.row("child").getString("status"));
        // The first and only submission is the child's body, so the parent itself was never
        // posted.
        assertEquals("{\"line\":1}", server.submissions.get(0).get("body"));
    }

    @Test
    public void aRowTheRetryCannotReadIsAnsweredAsAnError() throws Exception {
        // a row kept from an older table, made before jobs carried an fKey
        com.brisaria.ITCloyalty.db.Database.execSQL("INSERT INTO AppsJobs (reqId, data, status) VALUES ('old', '{}', 'Failed')");

        String answer = startRefresh("old");
        // The answer is passed as the assert message so a failure shows it.
        assertTrue(answer, answer.contains("Exception"));
        assertTrue(server.submissions.isEmpty());
    }

    @Test
    public void serviceStartLogsToAFileAndRunsTheDailyCleaner() throws Exception {
        // The app folder on external storage, which holds the service's log file and, under
        // LOG_DIRECTORY_NAME, the cleaner's config.
        String appFolder = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + AppConstants.packageName + "/" + AppConstants.APP_FOLDER;
        RequestSender.send(Jobs.job("old", server.url("/jobs/orders"), "{}", "N/A", "Save"));
        // A dateInMilli of 1000 ms puts the job far in the past, so the cleaner removes it.
        Jobs.send("changeAttributeValue", "old", "attributeName", "dateInMilli", "attributeValue", "1000");

        Robolectric.buildService(DownloadService.class).create();
        assertTrue(new File(appFolder, AppConstants.LOG_FILE_NAME + ".txt").exists());

        // Advancing the looper by the cleaner's initial delay fires its first run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DownloadService.logCleanerInitialDelay));
        Jobs.await("the cleaner", () -> Jobs.row("old") == null);
        ConfigStore store = new ConfigStore(appFolder + "/" + AppConstants.LOG_DIRECTORY_NAME);
        Jobs.await("the cleaner's record", () -> store.getEntry("LogsConfig") != null);
        // The cleaner records today's date, formatted by DateUtils, as its last run.
        assertEquals(DateUtils.formatDate("" + System.currentTimeMillis()), store.getEntry("LogsConfig").getDate());

        assertNull(store.getEntry("NotificationConfig"));
        // recordNotification creates the NotificationConfig entry, which was absent before.
        DownloadService.recordNotification("{\"payload\":\"hello\"}");
        assertNotNull(store.getEntry("NotificationConfig"));
    }

    @Test
    public void aServiceStartedOnTheDayOfTheLastCleanCleansOnALaterDay() throws Exception {
        ConfigStore store = new ConfigStore(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + AppConstants.packageName + "/" + AppConstants.APP_FOLDER + "/" + AppConstants.LOG_DIRECTORY_NAME);
        String now = "" + System.currentTimeMillis();
        // Records a clean already done today, before the service starts.
        store.createLogsConfig("LogsConfig", now, DateUtils.formatDate(now));
        RequestSender.send(Jobs.job("old", server.url("/jobs/orders"), "{}", "N/A", "Save"));
        Jobs.send("changeAttributeValue", "old", "attributeName", "dateInMilli", "attributeValue", "1000");

        Robolectric.buildService(DownloadService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DownloadService.logCleanerInitialDelay));
        assertNotNull(Jobs.row("old"));                                  // cleaned today already
        store.updateLogsConfig("1000", DateUtils.formatDate("1000"));    // the last clean is now days old
        // One interval later the cleaner runs again and, finding the last clean days old, removes
        // the old job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DownloadService.logCleanIntervalMillis));
        Jobs.await("the next clean", () -> Jobs.row("old") == null);
    }
}
