/*
 * Builds, on every call, a JSON description of the app's built-in SQLite tables, AppsJobs and
 * latestUpdate, keyed by table name. Each entry carries its CREATE TABLE statement, the table
 * name, an index flag with index name and columns, a dummy row, and a deleteQuery whose WHERE
 * clause matches that dummy row's key values. Database.dropAllTable reads only the keys, to decide
 * which tables are emptied rather than dropped.
 */
package com.brisaria.ITCloyalty.db;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteTableSchema {

    /**
     * Returns a new object each time, so the AppsJobs dummy reqId and dateInMilli differ between
     * calls. A JSONException leaves the entries added so far.
     */
    public JSONObject tableSchema(){
        JSONObject schemaObject=new JSONObject();
        try {
            // Every value is an empty string; the notificationNumber value matches the deleteQuery
            // WHERE notificationNumber = '' below. The userName column from the CREATE statement
            // has no dummy value.
            JSONObject dummyLatestUpdateData=new JSONObject();
            dummyLatestUpdateData.put("description","");
            dummyLatestUpdateData.put("subcategory","");
            dummyLatestUpdateData.put("notificationNumber","");
            dummyLatestUpdateData.put("recipient","");
            dummyLatestUpdateData.put("blobKey","");
            dummyLatestUpdateData.put("category","");
            dummyLatestUpdateData.put("fileName","");
            dummyLatestUpdateData.put("thumbFileName","");
            dummyLatestUpdateData.put("thumbBlobKey","");
            dummyLatestUpdateData.put("sourceFileSize","");
            dummyLatestUpdateData.put("contactNo","");
            dummyLatestUpdateData.put("email","");
            dummyLatestUpdateData.put("_id","");
            dummyLatestUpdateData.put("creationDateStr","");

            JSONObject latestUpdate=new JSONObject();
            latestUpdate.put("query","CREATE TABLE IF NOT EXISTS latestUpdate(description TEXT,"+"userName TEXT,"
                    +"subcategory TEXT,"+"notificationNumber Number PRIMARY KEY,"+"recipient TEXT,"+"blobKey TEXT,"+"category TEXT,"+"fileName TEXT,"
                    +"thumbFileName TEXT,"+"thumbBlobKey TEXT,"+"sourceFileSize TEXT,"+"contactNo TEXT,"+"email TEXT,"+"_id TEXT,"+"creationDateStr TEXT)");
            latestUpdate.put("tableName","latestUpdate");
            // No index is needed for this table, so indexName and indexCols stay empty.
            latestUpdate.put("indexReq",false);
            latestUpdate.put("indexName","");
            latestUpdate.put("indexCols","");
            latestUpdate.put("dummyData",dummyLatestUpdateData);
            latestUpdate.put("deleteQuery","WHERE notificationNumber = ''");

            // Captured once so the dummy row's reqId and the deleteQuery below hold the same
            // timestamp value.
            String reqId = System.currentTimeMillis()+"";
            JSONObject dummyDataAppsJobs=new JSONObject();
            dummyDataAppsJobs.put("reqId",reqId);
            dummyDataAppsJobs.put("data","");
            dummyDataAppsJobs.put("imageURIAttribute","");
            dummyDataAppsJobs.put("date","");
            dummyDataAppsJobs.put("targetUrl","");
            dummyDataAppsJobs.put("dataParam","");
            dummyDataAppsJobs.put("dateToCheck","");
            dummyDataAppsJobs.put("categoryName","");
            dummyDataAppsJobs.put("uploadChoice","");
            dummyDataAppsJobs.put("status","");
            dummyDataAppsJobs.put("isMultiUpload","yes");
            dummyDataAppsJobs.put("attempts","0");
            // The literal text "null" matches the deleteQuery condition userName ='null', so that
            // query targets only this dummy row.
            dummyDataAppsJobs.put("userName","null");
            dummyDataAppsJobs.put("reason","");
            dummyDataAppsJobs.put("dateInMilli",new Date().getTime()+"");
            dummyDataAppsJobs.put("blopUpload","");
            dummyDataAppsJobs.put("blopUploadUrls","");
            dummyDataAppsJobs.put("logCategory","");
            dummyDataAppsJobs.put("isEngaged","");
            dummyDataAppsJobs.put("engagedAt","");
            dummyDataAppsJobs.put("pKey","");
            dummyDataAppsJobs.put("fKey","");

            JSONObject appsJobs = new JSONObject();

            // The trailing columns lastUpdate, interServerEnable, interServerURL, clientLob,
            // online and referenceId have no dummy values; lastUpdate falls back to its 'N/A'
            // default.
            appsJobs.put("query", "CREATE TABLE IF NOT EXISTS AppsJobs (reqId TEXT PRIMARY KEY,"
                    + "data TEXT," + "imageURIAttribute TEXT," + "date TEXT," + "targetUrl TEXT," + "dataParam TEXT,"
                    + "dateToCheck TEXT," + "categoryName TEXT," + "uploadChoice TEXT,"
                    + "status TEXT," + "isMultiUpload TEXT," + "attempts TEXT," + "userName TEXT," + "reason TEXT,"
                    + "dateInMilli Number," + "blopUpload TEXT," + "blopUploadUrls TEXT," + "logCategory TEXT,"
                    + "isEngaged TEXT," + "engagedAt Number," + "pKey TEXT," + "fKey TEXT,"
                    + "lastUpdate TEXT DEFAULT \'N/A\',interServerEnable TEXT,interServerURL TEXT,clientLob TEXT,online TEXT,referenceId TEXT"+")");
            appsJobs.put("tableName", "AppsJobs");
            appsJobs.put("indexReq", true);
            // Index name and column follow the shape createTableIndex accepts as single strings,
            // putting an index on the reqId primary key.
            appsJobs.put("indexName","REQID");
            appsJobs.put("indexCols","reqId");
            appsJobs.put("dummyData",dummyDataAppsJobs);

            // Embeds the same reqId as the dummy row, so this WHERE clause matches only that row.
            appsJobs.put("deleteQuery","WHERE reqId ='"+ reqId +"' AND userName ='null'");

            schemaObject.put("AppsJobs", appsJobs);
            schemaObject.put("latestUpdate", latestUpdate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return schemaObject;
    }

}
