/*
 * Drives GCMPlugin's job actions through a CordovaHost against a LocalServer. It checks both the
 * callback answers and the AppsJobs and latestUpdate rows the actions leave in Database. setUp
 * starts the server, registers user u1 and copies matching credentials into CommonUtilities'
 * static fields. Jobs are stored by the plugin itself or directly through RequestSender, read back
 * with Jobs.row, and background posts are waited for with Jobs.await. AppConstants flags are
 * static and outlive a test, so any a test changes are put back in tearDown or a finally block.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisaria.ITCloyalty.db.Database;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GCMPlugin's upload-job actions, run through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class GcmPluginUploadTest {

    private LocalServer server;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; server.url builds addresses on it, so no test
        // hard-codes one.
        server = LocalServer.start(0);
        server.addUser("u1", "pw 1", "login-1");
        CommonUtilities.USER_ID = "u1";
        CommonUtilities.PASS_ID = "pw+1";
        CommonUtilities.loginToken = "login-1";
        host = new CordovaHost("GCMPlugin");
    }

    @After
    public void tearDown() {
        server.stop();
        // readAppJobsTable clears this static flag, and without the reset it would carry into the
        // next test run in the same process.
        AppConstants.latestUpdateRequired = true;
    }

    /**
     * An empty condition reads every row of the table.
     */
    private JSONArray rows(String table) {
        return Database.readRecords(table, "");
    }

    @Test
    public void saveInventoryXmlStoresTheJobUnderItsPostParameterAndPostsItAtOnce() throws Exception {
        // The fifteen string arguments are positional; among them are the data {"qty":1}, the
        // target URL on the local server, the post parameter formData, the request id n1 and the
        // method POST.
        assertTrue(host.execute("saveInventoryXML", "{\"qty\":1}", server.url("/jobs/orders"), "N/A", "u1",
                "15-12-2026", "Order", "formData", "true", "15-12-2026", "POST", "n1", "orders", "N/A", "N/A"));

        assertEquals(org.apache.cordova.PluginResult.Status.OK.ordinal(), host.status());
        // isEngaged turning to N is taken as the end of the post this call set off, so the checks
        // below see the row's final state.
        Jobs.await("the immediate post", () -> "N".equals(Jobs.row("n1").getString("isEngaged")));
        JSONObject row = Jobs.row("n1");
        assertEquals("formData", row.getString("dataParam"));
        assertEquals("Submitted", row.getString("status"));
        // An immediate post sends the data as the request body, while the login sync in
        // loginSyncAndConfigurationActionsAnswerSuccess delivers it as the form field formData.
        assertEquals("{\"qty\":1}", server.submissions.get(0).get("body"));
    }

    @Test
    public void saveOrsendAndDeleteLogsEditTheStoredJobs() throws Exception {
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{}", "N/A", "Save"));
        RequestSender.send(Jobs.job("r2", server.url("/jobs/orders"), "{}", "N/A", "Save"));

        // saveOrsend takes a JSON array of request ids and switches only those to Send; it sends
        // no callback result at all.
        host.execute("saveOrsend", "[\"r1\"]");
        assertEquals("Send", Jobs.row("r1").getString("uploadChoice"));
        assertEquals("Save", Jobs.row("r2").getString("uploadChoice"));
        assertTrue(host.results.isEmpty());

        // deleteLogs reads the ids to delete from its second argument; the first is ignored here.
        host.execute("deleteLogs", "unused", "[\"r2\"]");
        assertNull(Jobs.row("r2"));
        assertEquals(1, rows("AppsJobs").length());
    }

    @Test
    public void fetchAppsJobQuotesValuesAndConditionsPassAsGiven() throws Exception {
        // The apostrophe in o'neil checks that a value given to fetchAppsJob is quoted, not pasted
        // raw into the query.
        RequestSender.send(Jobs.job("r1", "t", "{}", "N/A", "Save").put("userName", "o'neil"));
        RequestSender.send(Jobs.job("r2", "t", "{}", "N/A", "Send"));

        host.execute("fetchAppsJob", new JSONObject().put("userName", "o'neil"));
        assertEquals("r1", new JSONArray(host.answer()).getJSONObject(0).getString("reqId"));
        assertEquals(1, new JSONArray(host.answer()).length());
        // With no filter the first job answered is r2, whose userName is still u1, the USER_ID set
        // in setUp.
        host.execute("fetchAppsJob");
        assertEquals("r2", new JSONArray(host.answer()).getJSONObject(0).getString("reqId"));

        // The condition string is used as a whole where clause, exactly as given.
        host.execute("fetchAppsJobwithCondition", new JSONObject().put("condition", "where uploadChoice = 'Send'"));
        assertEquals("r2", new JSONArray(host.answer()).getJSONObject(0).getString("reqId"));
        assertEquals(1, new JSONArray(host.answer()).length());
    }

    @Test
    public void readAppJobsTableRebuildsOldTablesAndLeavesNoDummyRow() throws Exception {
        // Both tables are replaced by older layouts without later columns, so readAppJobsTable has
        // to rebuild them.
        Database.dropTable("AppsJobs");
        Database.execSQL("CREATE TABLE AppsJobs (reqId TEXT PRIMARY KEY, data TEXT)");
        Database.execSQL("INSERT INTO AppsJobs VALUES ('r1', '{}')");
        Database.dropTable("latestUpdate");
        Database.execSQL("CREATE TABLE latestUpdate (description TEXT)");

        host.execute("readAppJobsTable");
        // The action answers an empty string; its effect shows only in the tables and in
        // latestUpdateRequired.
        assertEquals("", host.answer());
        assertTrue(Database.isFieldExist("AppsJobs", "referenceId"));
        // The rebuild keeps existing rows: r1 survives the added referenceId column.
        assertEquals("r1", rows("AppsJobs").getJSONObject(0).getString("reqId"));
        assertTrue(Database.isFieldExist("latestUpdate", "creationDateStr"));
        assertFalse(AppConstants.latestUpdateRequired);

        AppConstants.latestUpdateRequired = true;
        Database.execSQL("INSERT INTO latestUpdate (notificationNumber, description) VALUES (7, 'news')");
        host.execute("readAppJobsTable");
        // A second run on the current layout adds no row to either table, so no placeholder row is
        // left behind.
        assertEquals(1, rows("AppsJobs").length());
        assertEquals(1, rows("latestUpdate").length());

        host.execute("latestUpdateRequired");
        assertEquals("true", host.answer());
        // latestUpdate answers the stored updates and then empties the table, after which
        // latestUpdateRequired answers false.
        host.execute("latestUpdate");
        assertEquals("news", new JSONArray(host.answer()).getJSONObject(0).getString("description"));
        assertEquals(0, rows("latestUpdate").length());
        host.execute("latestUpdateRequired");
        assertEquals("false", host.answer());
    }

    @Test
    public void javadbRunsADatabaseMethodAndGetApplicationDataReadsItsTable() throws Exception {
        Database.execSQL("CREATE TABLE application_data (key TEXT, value TEXT)");

        // JAVADB calls the Database method named by methodName with the args array; here insert
        // gets the table name and an array of row objects and answers "1".
        host.execute("JAVADB", new JSONObject().put("methodName", "insert").put("args", new JSONArray()
                .put("application_data").put(new JSONArray().put(new JSONObject().put("key", "theme").put("value", "dark")))));
        assertEquals("1", host.answer());
        // The first result keeps the callback open.
        assertTrue(host.results.get(0).getKeepCallback());
        // For update the args are the table, the new values, the key column and the key value; it
        // answers an empty string.
        host.execute("JAVADB", "{\"methodName\":\"update\",\"args\":[\"application_data\",{\"value\":\"light\"},\"key\",\"theme\"]}");
        assertEquals("", host.answer());

        host.execute("getApplicationData");
        assertEquals("[{\"key\":\"theme\",\"value\":\"light\"}]", host.answer());
    }

    @Test
    public void loginSyncAndConfigurationActionsAnswerSuccess() throws Exception {
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{\"qty\":2}", "N/A", "Send"));

        // The login sync picks up r1, stored with uploadChoice Send, and the test waits for its
        // status to reach Phase-2.
        host.execute("START_BACKGROUND_DATASYNC_ON_LOGIN");
        assertEquals("SUCCESS", host.answer());
        Jobs.await("the sync pass", () -> "Phase-2".equals(Jobs.row("r1").getString("status")));
        assertEquals("{\"qty\":2}", server.submissions.get(0).get("formData"));

        // The key names the setting to switch on: enableSqliteConnection sets
        // AppConstants.sqliteConnectionEnabled.
        host.execute("CHANGE_JAVA_CONFIGURATION", new JSONObject().put("key", "enableSqliteConnection"));
        assertEquals("SUCCESS", host.answer());
        assertTrue(AppConstants.sqliteConnectionEnabled);
        host.execute("recreateAppTables");
        assertEquals("SUCCESS", host.answer());
    }

    @Test
    public void javadbFieldCheckAfterDropAllTableAnswersFalse() throws Exception {
        try {
            host.execute("JAVADB", "{\"methodName\":\"dropAllTable\"}");
            assertEquals("SUCCESS", host.answer());
            host.execute("JAVADB", "{\"methodName\":\"isFieldExist\",\"args\":[\"AppsJobs\",\"reqId\"]}");
            assertEquals("false", host.answer());
        } finally {
            // Restores the static isDbAvailable flag, which dropping every table may change,
            // whether or not the asserts pass.
            AppConstants.isDbAvailable = true;
        }
    }
}
