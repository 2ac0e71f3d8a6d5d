/*
 * Opens the "ApplicateDB" database at version 1. Both lifecycle hooks are empty, so a new database
 * starts with no tables, and a version change alters nothing.
 */
package com.brisaria.ITCloyalty.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. Its tables are created at start from SQLiteTableSchema (and by the
 * web app through JAVADB), not here.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "ApplicateDB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which leaves existing tables as
     * they are.
     */
    public static final int DATABASE_VERSION = 1;

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
