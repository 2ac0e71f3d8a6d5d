/*
 * Wraps the app's SQLite database in static helpers that take table names, JSON rows and SQL
 * fragments from callers and return JSON arrays, row IDs, counts or "SUCCESS"/"FAILURE" strings.
 * Every operation first asks getDatabase for a handle, and getDatabase returns null while
 * AppConstants.isDbAvailable is false, so each method then skips its work and returns its default.
 * The static context and dbHelper fields are shared by every method; the constructor fills them,
 * or getDatabase builds the helper lazily from the application context. Row values are written and
 * read as strings, and most statements are built by joining caller text into SQL.
 */
package com.brisaria.ITCloyalty.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisaria.ITCloyalty.app.ApplicateApp;
import com.brisaria.ITCloyalty.app.AppConstants;
import com.brisaria.ITCloyalty.app.AppConfig;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so an instance is only needed to prime the shared context and helper;
 * the methods can be called without one.
 */
public class Database extends CordovaActivity {

    /**
     * Shared by every static method and replaced by each constructor call; getDatabase falls back
     * to ApplicateApp.getContext() when it is still null.
     */
    public static Context context;
    /**
     * One helper for the whole process; both readable and writable handles come from it, so every
     * method works on the same database.
     */
    public static SQLiteHelper dbHelper;
    public static SQLiteHelper readableHelper;
    /**
     * Status strings returned by execSQL, insertOrReplace, deleteMultiple, dropTable and
     * dropAllTable; callers compare against these constants.
     */
    public static String SUCCESS = "SUCCESS",FAILURE="FAILURE";

    /**
     * Assigns the static fields, so a later instance replaces the helper every static method uses.
     * A failure only prints a message and leaves the fields as they were.
     */
    public Database(Context context) {

        try {
            this.context = context;
            dbHelper = new SQLiteHelper(context);

        } catch (Exception e) {
            System.out.println("Error in constructor");
        }

    }

    /**
     * Returns the readable ("READ") or writable ("WRITE") database,
     * or null while database access is disabled.
     */
    public static SQLiteDatabase getDatabase(String mode){
        SQLiteDatabase result=null;
        try {
            // Checked on every call, so once dropAllTable clears this flag every helper in the
            // class quietly does nothing until the flag is set again.
            if(!AppConstants.isDbAvailable){
                return null;
            }
            // Lazy creation lets static calls work before any Database instance has been built.
            if (dbHelper == null) {
                if (context==null) {
                    context = ApplicateApp.getContext();
                }
                dbHelper = new SQLiteHelper(context);
            }
            // Any mode other than "READ" or "WRITE" leaves result null; the next line then throws,
            // the catch swallows it, and null is returned.
            if("READ".equals(mode)) {
                result = dbHelper.getReadableDatabase();
            }else if("WRITE".equals(mode)) {
                result = dbHelper.getWritableDatabase();
            }
            // Applied on every call, to both read and write handles, before the handle is
            // returned.
            result.enableWriteAheadLogging();

        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * To open and get reference to the underlying writable database.
     * returns SQLiteDatabase
     */
    public static SQLiteDatabase getWritableDatabase() {
        return getDatabase("WRITE");
    }

    /**
     * Runs one SQL statement that returns no rows. FAILURE comes only from an exception; when
     * database access is disabled nothing runs and SUCCESS is still returned.
     */
    public static String execSQL(final String statement) {

        String status = SUCCESS;

        SQLiteDatabase db = Database.getWritableDatabase();
        if (db != null) {
            try {
                db.execSQL(statement);
                close(db);
            }catch (Exception e){
                closeDataBaseWhenExceptionThrown(db);
                System.out.println("Error in executing query " + e.getMessage());
                e.printStackTrace();
                status=FAILURE;
            }
        }
        return status;
    }

    /**
     * Inserting data into given table
     * parameters: table name, json array of rows.
     * returns the result of the last insert
     */
    public static long insert(String tableName, JSONArray rows) {

        SQLiteDatabase db = Database.getWritableDatabase();

        long count = -1;
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                // One transaction covers all rows, so a failure on any row rolls back the rows
                // inserted before it.
                db.beginTransaction();
                for (int index = 0; index < rows.length(); index++) {
                    values = new ContentValues();
                    Object jsonobj = rows.get(index);
                    // The second test catches JSONObject.NULL, which equals null, so null entries
                    // in the array are skipped rather than cast.
                    if (jsonobj != null && !jsonobj.equals(null)) {
                        JSONObject obj = (JSONObject) jsonobj;
                        Iterator<?> keys = obj.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            // getString turns every value into text, so numbers and booleans are
                            // stored as strings such as "12" or "true".
                            String value = obj.getString(key);
                            values.put(key, value);
                        }
                        // Only the row ID of the last insert is kept, so with three rows the
                        // method returns the third row's ID; SQLiteDatabase.insert returns -1 for
                        // a row it could not insert.
                        count = db.insert(tableName, null, values);
                    }
                }
                // Reached only when every row was handled; on an exception endTransaction in the
                // finally block rolls everything back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(db);
                System.out.println("Error in inserting method " + e.getMessage());
                e.printStackTrace();
            } finally {
                db.endTransaction();
                System.err.println("!!!!!!!!!!!! insert end tableName == " + tableName + " count " + count
                        + " !!!!!!!!!!!!!!!!");
            }

        }
        System.err.println("!!!!!!!!!!!! insert start tableName == " + tableName + " !!!!!!!!!!!!!!!!");
        return count;

    }

    /**
     * Inserts each JSON object with INSERT OR REPLACE, using only the columns listed in
     * columnName, separated by commas. A row that clashes with an existing key replaces it.
     * SUCCESS is returned only if the whole transaction commits.
     */
    public static String insertOrReplace(final String tableName,
                                         JSONArray jsonarr, String columnName) {
        String response = FAILURE;

        SQLiteDatabase db = Database.getWritableDatabase();

        if(db!=null){

            try {
                db.beginTransaction();
                for (int index = 0; index < jsonarr.length(); index++) {
                    if(jsonarr.get(index) instanceof JSONObject){
                        JSONObject json = jsonarr.getJSONObject(index);
                        // Example: columnName "reqId,status" gives columnList "(reqId,status) "
                        // and placeholders "(?,?) ;", so the statement becomes INSERT OR REPLACE
                        // INTO t(reqId,status) VALUES (?,?) ; with the values bound in the same
                        // order.
                        String[] arrkey = columnName.split(",");
                        Object[] valArray = new Object[arrkey.length];
                        String columnList = "(", placeholders = "(";
                        for (int i = 0; i < arrkey.length; i++) {
                            columnList += arrkey[i];
                            placeholders += "?";
                            // isNull is also true for a missing key, so a listed column absent
                            // from the object is written as an empty string, not as NULL.
                            if (json.isNull(arrkey[i])) {
                                valArray[i] = "";
                            } else {
                                valArray[i] = json.get(arrkey[i]);
                            }

                            if (i != (arrkey.length - 1)) {
                                placeholders += ",";
                                columnList += ",";
                            }
                        }
                        columnList += ") ";
                        placeholders += ") ;";
                        // Values are bound through placeholders, while the table and column names
                        // are joined into the SQL text as given.
                        db.execSQL("INSERT OR REPLACE INTO " + tableName + columnList
                                + " VALUES " + placeholders, valArray);

                    }
                }

                db.setTransactionSuccessful();
                response = SUCCESS;

            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(db);
                System.out.println("Error in insertOrReplace " + e.getMessage());
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return response;
    }

    /**
     * This function used for inserting or updating records.
     * tableName
     * rows
     * on needs tableName and rows to be inserted into specific table.
     */
    public static long insertOrUpdate(String tableName, JSONArray rows) {

        // Row by row like insert, but with CONFLICT_REPLACE, so a row whose key already exists
        // overwrites the stored row. All rows share one transaction, and the returned value is the
        // row ID of the last insert, or -1.
        SQLiteDatabase db = Database.getWritableDatabase();

        long count = -1;
        if (db!= null ) {
            try {
                db.beginTransaction();

                for (int index = 0; index < rows.length(); index++) {
                    Object jsonobj = rows.get(index);
                    if (jsonobj != null && !jsonobj.equals(null)) {
                        JSONObject obj = rows.getJSONObject(index);
                        Iterator<?> keys = obj.keys();
                        ContentValues values = new ContentValues();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            values.put(key, obj.getString(key));
                        }
                        count = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        //CONFLICT_REPLACE this replaces the data if any conflict occurs during inserting.
                    }

                }

                db.setTransactionSuccessful();

                close(db);

            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(db);
                System.out.println("Error in insertOrUpdate " + e.getMessage());
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        }
        return count;

    }

    /**
     * Executing the raw query which is passed as parameter;
     * returns a JSONArray with one JSONObject per row
     */
    public static Object executeRawQuery(String query) {

        // Runs a query on the readable handle and turns each result row into a JSONObject keyed by
        // column name. The return type is Object, but the value is always a JSONArray, empty when
        // access is disabled, the query fails or no rows match.
        JSONArray dataArray = new JSONArray();
        SQLiteDatabase db = Database.openReadableDataBace();
        if ( db != null ) {
            try {
                JSONObject obj ;
                String key;
                int keyLen = 0;
                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        obj = new JSONObject();
                        keyLen = cursor.getColumnCount();
                        for (int index = 0; index < keyLen; index++) {
                            key = cursor.getColumnName(index);
                            // Every column is read as a string, so numbers come back as text; a
                            // SQL NULL yields a null value, and put with null leaves that key out
                            // of the row object.
                            String value = cursor.getString(index);
                            obj.put(key, value);

                        }
                        dataArray.put(obj);
                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(db);
                System.out.println("Error in executeRawQuery " + e.getMessage());
                e.printStackTrace();
            }
        }
        return dataArray;
    }

    /**
     * Reading the records from the table by passing table name and where condition
     * returns the records from table as a JSONArray
     */
    public static JSONArray readRecords(String tableName,String whereCondition){

        // whereCondition is appended after a space and must carry its own WHERE, e.g.
        // readRecords("AppsJobs", "WHERE status='done'") runs SELECT * FROM AppsJobs WHERE
        // status='done'; an empty string returns every row.
        return (JSONArray) executeRawQuery("SELECT * FROM "+tableName+" "+whereCondition);
    }

    /**
     * This method used for updating records in table
     * table name,jsonObject(column name) and condition statement are given
     */
    public static void update(String tableName, JSONObject json,
                              String filterName, String filterValue) {

        SQLiteDatabase db = Database.getWritableDatabase();
        try {
            // Runs a sqlite_master query first, so updating a table that is not there is silently
            // skipped.
            boolean isTableExist = checkExistingTables(tableName);
            if (db != null && isTableExist) {
                // Example: json {"status":"done","attempts":"1"} with filterName "reqId" and
                // filterValue "42" builds UPDATE t SET status='done',attempts='1' where
                // reqId='42'. Columns appear in the JSONObject's key order.
                String sqlQuery = "UPDATE " + tableName + " SET ";
                int head = 0;
                Iterator<String> keys = json.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // single quotes are doubled so values can be embedded in SQL string literals
                    if (head == 0) {
                        sqlQuery += key + "='" + String.valueOf(json.get(key)).replace("'", "''") + "'";
                        head = 1;
                    } else
                        sqlQuery += "," + key + "='" + String.valueOf(json.get(key)).replace("'", "''") + "'";
                }

                // With either filter part null there is no WHERE clause, so every row of the table
                // is updated.
                if (filterName == null || filterValue == null) {
                    db.execSQL(sqlQuery);
                } else {
                    db.execSQL(sqlQuery + " where " + filterName + "="
                            + "'" + filterValue.replace("'", "''") + "'");
                }
                close(db);
            }
        } catch (Exception e) {
            closeDataBaseWhenExceptionThrown(db);
            e.printStackTrace();
            System.out.println("Error while updating record " + e.getMessage());
        }
    }

    /**
     * This function is for updating the records of tables which already exist.
     * needs tableName, value to be updated as JSONObject or JSONArray of JSONObjects
     * and the column names to be filtered on, separated by ",".
     * NOTE: this method is not support for blob data update.
     */
    public static void updateBasedOnCondition(String table_name, Object data, String filterNames) {

        // For each JSON object, builds a WHERE clause from that object's own values for the filter
        // columns and passes it to the three-argument update, which also SETs every key of the
        // object, filter columns included, to the same values.
        JSONObject json;
        try {
            JSONArray jsonArray = new JSONArray();
            if (data instanceof JSONArray) {
                jsonArray = (JSONArray) data;
            } else if (data instanceof JSONObject) {
                jsonArray.put(data);
            }
            for (int index = 0; index < jsonArray.length(); index++) {
                Object dataObj = jsonArray.get(index);
                if (dataObj != null && dataObj instanceof JSONObject) {
                    json = (JSONObject) dataObj;
                    // Example: filterNames "reqId,userName" with
                    // {"reqId":"7","userName":"a","status":"x"} gives WHERE reqId='7' AND
                    // userName='a'.
                    String[] arrkey = filterNames.split(",");
                    String sqlQuery = "WHERE ";

                    for (int i = 0; i < arrkey.length; i++) {
                        // json.get throws when a filter column is missing from the object; the
                        // outer catch then ends the loop, so later objects are not updated while
                        // earlier ones stay updated.
                        String filterValue = String.valueOf(json.get(arrkey[i])).replace("'", "''");
                        if (i == 0) {
                            sqlQuery += arrkey[i] + "='" + filterValue + "'";
                        } else {
                            sqlQuery += " AND " + arrkey[i] + "='" + filterValue + "'";
                        }
                    }
                    update(table_name, json, sqlQuery);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * updating the records of the table by passing table name, json records and condition statement
     */
    public static void updateWithCondition(String tableName, Object json, String condition){
        // Same as singleUpdate: both pass straight through to the three-argument update, so
        // condition must start with WHERE.
        update(tableName, json, condition);
    }
    /**
     * for updating the table passing tablename,condition for updating and json records
     */
    public static void singleUpdate(String tableName, Object json, String condition) {
        update(tableName,json,condition);
    }

    /**
     * updating the records: given table name, JSONObject or JSONArray of JSONObjects
     * and a where clause appended to each update statement.
     * NOTE: this method is not support for blob data update.
     */
    public static void update(String tableName, Object jsonObject,
                              String whereClause) {

        // Runs one UPDATE statement per JSON object, with no enclosing transaction, so each
        // object's update is applied on its own.
        SQLiteDatabase db = Database.getWritableDatabase();
        if ( db != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                if (jsonObject instanceof JSONArray) {
                    jsonArray = (JSONArray) jsonObject;
                } else if (jsonObject instanceof JSONObject) {
                    jsonArray.put(jsonObject);
                }

                // Entries that are not JSONObjects are skipped; if the data is neither a JSONArray
                // nor a JSONObject the array stays empty and nothing runs.
                for (int index = 0; index < jsonArray.length(); index++) {
                    Object dataObj = jsonArray.get(index);
                    if (dataObj != null && dataObj instanceof JSONObject) {
                        JSONObject json = (JSONObject) dataObj;
                        String sqlQuery = "UPDATE " + tableName + " SET ";
                        int head = 0;
                        Iterator<?> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            // single quotes are doubled so values can be embedded in SQL string literals
                            if (head == 0) {
                                sqlQuery += key + "='" + String.valueOf(json.get(key)).replace("'", "''") + "'";
                                head = 1;
                            } else {
                                sqlQuery += "," + key + "='" + String.valueOf(json.get(key)).replace("'", "''") + "'";
                            }
                        }
                        // A null whereClause updates every row. Otherwise it is appended after a
                        // space, e.g. "WHERE reqId='7'".
                        if (whereClause != null) {
                            sqlQuery += " " + whereClause;
                        }
                        // Only JSONException is caught here, so an SQLException from this call
                        // reaches the caller.
                        db.execSQL(sqlQuery);
                    }
                }
            } catch (JSONException e) {
                closeDataBaseWhenExceptionThrown(db);
                System.out.println("Error while updateing record " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the records from table using table name and where condition statement
     * Parameters required for this method such as tablename and where condition
     */
    public static String delete(String tableName, String whereCondition) {
        String query = "DELETE FROM " + tableName;
        // A null or empty condition deletes every row; otherwise the condition must include WHERE.
        // The returned status comes from execSQL.
        if (whereCondition != null && !whereCondition.equals("")) {
            query += " " + whereCondition;
        }
        return execSQL(query);
    }
    /**
     * Issues one parameterized delete per value in arrayofData, e.g. columnName "reqId" with
     * ["1","2"] runs reqId = ? twice. There is no transaction, so an exception partway keeps the
     * deletes already done and returns FAILURE; a null handle also ends in FAILURE through the
     * catch.
     */
    public static String deleteMultiple(String tableName, String columnName,
                                      JSONArray arrayofData) {
        String status = SUCCESS;
        try {
            SQLiteDatabase db = Database.getWritableDatabase();
            for (int count = 0; count < arrayofData.length(); count++) {

                db.delete(tableName, columnName + " = ?",
                        new String[]{arrayofData.getString(count)});
            }
            close(db);

        } catch (Exception e) {
            System.out.println("Error while deleting records " + e.getMessage());
            status = FAILURE;
        }
        return status;
    }

    /**
     * Using raw query,count the values based on condition
     * returns the count
     */
    public static int getCount(String tableName, String whereCondition) {
        int total = 0;
        SQLiteDatabase db = Database.getWritableDatabase();
        if(db!=null) {
            try {
                // whereCondition is appended as in readRecords and must carry its own WHERE; an
                // empty string counts every row.
                Cursor c = db.rawQuery("SELECT COUNT (*) FROM " + tableName
                        + " " + whereCondition, null);
                // COUNT returns exactly one row, so total is read from column 0. It stays 0 when
                // access is disabled or the query fails.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    total = c.getInt(0);
                }
                c.close();
                close(db);

            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(db);
                System.out.println("Error while geting count " + e.getMessage());
                e.printStackTrace();
            }
        }

        return total;
    }

    /**
     * Drops or empties all tables except the changeless ones
     * return "SUCCESS" or "FAILURE"
     */
    public static Object dropAllTable() {
        // CHANGELESS_TABLES must hold a JSON object whose keys name tables to leave untouched; the
        // values are never read. If it is absent or unparsable, no table is protected.
        String changelessData = AppConfig.get("CHANGELESS_TABLES");
        JSONObject changeLessTable=new JSONObject();
        if(changelessData!=null&&changelessData!=""){
            try {
                changeLessTable=new JSONObject(changelessData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The names of the built-in tables from SQLiteTableSchema; these are emptied instead of
        // dropped, so their structure survives.
        LinkedList<String> standardTable = new LinkedList<>();
        SQLiteTableSchema tableSchema=new SQLiteTableSchema();
        Iterator<?> keys=tableSchema.tableSchema().keys();
        while(keys.hasNext()){
            standardTable.add((String)keys.next());

        }
        Object response = SUCCESS;
        // Lists every table in the database, so tables not named in the schema are covered too.
        JSONArray result = (JSONArray) Database.executeRawQuery("SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name");
        try {
            for (int index = 0; index < result.length(); index++) {
                JSONObject obj;
                obj = result.getJSONObject(index);
                String tableName=obj.getString("name");
                boolean IsTableExist = Database.checkExistingTables(tableName);
                Object table_response =  SUCCESS;
                // A changeless table, or a name that no longer exists, keeps table_response at
                // SUCCESS and is left alone.
                if(IsTableExist && !changeLessTable.has(tableName)) {

                    if("TABLE_TIMESTAMP".equals(tableName)){
                        if(changeLessTable.length()>0) {
                            // TABLE_TIMESTAMP rows whose tableName names a changeless table are
                            // kept. With keys A and B the loop builds " WHERE tableName!='A' AND
                            // tableName!='B' AND ", and cutting at the last AND leaves " WHERE
                            // tableName!='A' AND tableName!='B' ".
                            String whereClause = " WHERE ";
                            String tableKey;
                            Iterator<?> keysOfTables = changeLessTable.keys();
                            while (keysOfTables.hasNext()){
                                tableKey=(String)keysOfTables.next();
                                whereClause+="tableName!='"+tableKey+"' AND ";
                            }
                            int andIndex=whereClause.lastIndexOf("AND");
                            if (andIndex > -1) {
                                whereClause=whereClause.substring(0,andIndex);
                            }
                            Database.executeRawQuery("DELETE FROM " + tableName + whereClause);
                        }else{
                            table_response = Database.dropTable(tableName);
                        }

                    }else if (standardTable.contains(tableName)) {
                        // DELETE statements go through executeRawQuery and their outcome is not
                        // checked; only dropTable results can turn the overall response into
                        // FAILURE.
                        Database.executeRawQuery("DELETE FROM "+tableName);
                    }else{
                        table_response = Database.dropTable(tableName);
                    }

                }
                if(!table_response.equals(SUCCESS)) {
                    response = FAILURE;

                }
            }
            // Set even when some drops returned FAILURE, but not when an exception escapes the
            // loop. From then on getDatabase returns null, so every other method in the class does
            // nothing until the flag is set again.
            AppConstants.isDbAvailable=false;
        } catch (Exception e) {
            response = FAILURE;
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Drops the given table if it exists
     * return "SUCCESS" or "FAILURE"
     */
    public static Object dropTable(String tableName) {
        // IF EXISTS makes a missing table succeed, so the result is FAILURE only when the DROP
        // itself throws.
        return Database.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * This method checks whether the given table is listed in sqlite_master
     * return true or false
     */
    public static boolean checkExistingTables(String tablename) {

        // Loads the full table list from sqlite_master on every call and scans it. A null or empty
        // name, or disabled database access, which yields an empty list, gives false.
        boolean Flag = false;
        JSONArray result = (JSONArray) Database
                .executeRawQuery("SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name");
        try {
            if(tablename != null && !tablename.equalsIgnoreCase("")){
                for (int i = 0; i < result.length(); i++) {
                    JSONObject json = result.getJSONObject(i);
                    String dbtablename = json.getString("name");
                    // The comparison is case-sensitive, so "appsjobs" does not match a table
                    // created as "AppsJobs".
                    if (dbtablename.equals(tablename)) {
                        Flag = true;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error in checking existing table method "+ e.getMessage());
        }
        return Flag;
    }


    /**
     * This method returns the flag status for checking the field is exist or not
     * check the filed exist or not using table name and field name
     * if exist return true else false; false too while database access is disabled
     */
    public static boolean isFieldExist(String tablename, String fieldToBeCheck) {

        boolean Flag = false;
        String selectQuery = "PRAGMA table_info(" + tablename + ")";
        SQLiteDatabase db = Database.getWritableDatabase();
        if (db == null) {
            return Flag;
        }
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                int colIndex = c.getColumnIndex("name");
                if (colIndex!=-1) {
                    // The field name must match exactly, including case.
                    if (c.getString(colIndex).equals(fieldToBeCheck)) {
                        Flag = true;
                        break;
                    }
                }
            } while (c.moveToNext());

        }
        c.close();
        return Flag;

    }

    /**
     * To open and get reference to the underlying readable database.
     * returns SQLiteDatabase
     */
    public static SQLiteDatabase openReadableDataBace() {
        // The read-mode counterpart of getWritableDatabase; executeRawQuery uses it.
        return getDatabase("READ");
    }

    /**
     * This method used for creating new table by passing the query
     * calledFromModelDB - this boolean value which is used for setting the tableIndex
     * returns boolean value
     */
    public static boolean createNewTables(String query, boolean calledFromModelDB, Object indexName, String tableName, Object targetColumn){
        // Runs the CREATE statement, optionally adds the indexes through createTableIndex, then
        // reports whether tableName is now listed in sqlite_master. A table that already existed
        // under CREATE TABLE IF NOT EXISTS also gives true; an exception or disabled access gives
        // false.
        boolean IsTableCreated = false;
        {
            SQLiteDatabase db = Database.getWritableDatabase();
            if(db!=null) {
                try {
                    db.execSQL(query);
                    if(calledFromModelDB) {
                        createTableIndex(tableName,indexName,targetColumn);
                    }
                    close(db);
                    IsTableCreated = checkExistingTables(tableName);

                } catch (Exception e) {
                    closeDataBaseWhenExceptionThrown(db);
                    System.out.println("Error while creating table "+e.getMessage());
                }
            }
            return IsTableCreated;
        }
    }

    /**
     * this is used to create indexName on given tableName
     * args- tableName,indexName name for database,columnName
     * indexName and columnName are either single Strings or JSONArrays of the same length.
     */
    public static void createTableIndex(String tableName,Object indexName,Object columnName) {
        // Accepts either one index name and column string, or two JSONArrays paired by position.
        // Example: "REQID" and "reqId" on AppsJobs run CREATE INDEX IF NOT EXISTS REQID on
        // AppsJobs(reqId);. Any other type of indexName creates nothing.
        SQLiteDatabase db = Database.getWritableDatabase();
        if(db!=null) {
            try {
                JSONArray indexNames=new JSONArray(),columnNames=new JSONArray();
                if(indexName instanceof String){
                    indexNames.put(indexName);
                    columnNames.put(columnName);
                }else if(indexName instanceof  JSONArray){
                    indexNames=(JSONArray)indexName;
                    columnNames=(JSONArray)columnName;
                }
                // If columnNames is shorter than indexNames, getString throws at the first
                // unmatched position; the catch ends the loop, and indexes already created remain.
                for (int loopCount=0;loopCount<indexNames.length();loopCount++){
                    db.execSQL("CREATE INDEX IF NOT EXISTS "+indexNames.getString(loopCount)+ " on " + tableName + "("
                            + columnNames.getString(loopCount) + ");");
                }
                close(db);
            }catch (Exception e){
                closeDataBaseWhenExceptionThrown(db);
                System.out.println("Error in createTableIndex method "+e.getMessage());
            }
        }
    }

    public static void close(SQLiteDatabase db) {

    }

    public static void closeDataBaseWhenExceptionThrown(SQLiteDatabase db) {

    }

    /**
     * tableData maps each table name to an array of row objects. The response maps each table name
     * to the row ID of its last insert, or -1. Each table is handled with its own handle and
     * without a transaction.
     */
    public static Object insertMultipleTableData(JSONObject tableData){

        long count = -1;
        Iterator<?> tableKeys=tableData.keys();
        String tableName;

        JSONObject response = new JSONObject();
        while(tableKeys.hasNext()){
            // Reset per table so one table's result never carries over to the next.
            count = -1;
            tableName=(String)tableKeys.next();
            SQLiteDatabase db = Database.getWritableDatabase();
            if (db!= null) {
                try {
                    JSONArray rows= tableData.getJSONArray(tableName);
                    ContentValues values = new ContentValues();
                    for (int index = 0; index < rows.length(); index++) {
                        values = new ContentValues();
                        JSONObject obj = rows.getJSONObject(index);
                        Iterator<?> keys = obj.keys();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            values.put(key, obj.getString(key));
                        }
                        // Values are stored as strings. SQLiteDatabase.insert reports a failed row
                        // as -1 rather than throwing, so a later successful row can hide an
                        // earlier failure.
                        count = db.insert(tableName, null, values);

                    }

                    response.put(tableName,count);
                    close(db);

                } catch (JSONException e) {
                    try {
                        // On bad JSON the table still gets an entry holding the last row ID
                        // reached, or -1, and the loop goes on with the next table.
                        response.put(tableName,count);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }

            }

        }
        return response;
    }
}
