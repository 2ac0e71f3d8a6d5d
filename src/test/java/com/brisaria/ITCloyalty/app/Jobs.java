/*
 * Helpers shared by the upload tests. createTables builds the app's tables from SQLiteTableSchema,
 * job and send build the request objects RequestSender takes, row reads one AppsJobs record back,
 * and await polls for work finished on other threads. A test typically stores jobs with job, edits
 * them with send, then waits with await on a condition over row.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brisaria.ITCloyalty.db.Database;
import com.brisaria.ITCloyalty.db.SQLiteTableSchema;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test support: the app's tables, upload jobs as the web app stores them, and waiting on background work. */
final class Jobs {

    /** A fresh database with the tables of SQLiteTableSchema, made as the app makes them at start. */
    static void createTables(Context context) throws Exception {
        // The instance is not kept; its construction comes before every static Database call
        // below.
        new Database(context);
        JSONObject schema = new SQLiteTableSchema().tableSchema();
        for (Iterator<String> it = schema.keys(); it.hasNext(); ) {
            JSONObject table = schema.getJSONObject(it.next());
            // Each schema entry supplies the create query, whether an index is wanted, and the
            // index name, table name and index columns.
            Database.createNewTables(table.getString("query"), table.getBoolean("indexReq"),
                    table.getString("indexName"), table.getString("tableName"), table.getString("indexCols"));
        }
    }

    /** The serializeData request GCMPlugin's saveInventoryXML sends, for data posted to targetUrl. */
    static JSONObject job(String reqId, String targetUrl, String data, String imageAttribute, String uploadChoice)
            throws Exception {
        return new JSONObject().put("methodName", "serializeData").put("postReqID", reqId).put("details", data)
                .put("targetUrl", targetUrl).put("postParametrName", "formData").put("imageURIAttribute", imageAttribute)
                .put("date", "15-12-2026").put("currDate", "15-12-2026").put("uploadChoice", uploadChoice)
                .put("userName", "u1").put("categoryName", "Order").put("logCategory", "orders")
                .put("pKey", "N/A").put("fKey", "N/A");
    }

    /**
     * keyValues alternate name and value: ("status", "submitted") adds status=submitted beside
     * methodName and reqID. An odd count ends in ArrayIndexOutOfBoundsException, and a non-String
     * name ends in ClassCastException.
     */
    static void send(String methodName, String reqId, Object... keyValues) throws Exception {
        JSONObject request = new JSONObject().put("methodName", methodName).put("reqID", reqId);
        for (int i = 0; i < keyValues.length; i += 2) {
            request.put((String) keyValues[i], keyValues[i + 1]);
        }
        RequestSender.send(request);
    }

    /** The AppsJobs row, or null. */
    static JSONObject row(String reqId) throws Exception {
        JSONArray rows = Database.readRecords("AppsJobs", "where reqId = '" + reqId + "'");
        // Only the first matching row is returned.
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    /**
     * Polls every 50 ms for up to 15 seconds, then fails with the given description. An exception
     * from the condition, such as a NullPointerException from a missing row, ends the wait at
     * once.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
