/*
 * Creates and opens the SQLite database behind the cache, and names the file after the app's
 * package name. Any version change, up or down, drops the cache table and creates it again, so all
 * cached rows are lost.
 */
package com.telnenor.api.request.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FeedReaderDbHelper extends SQLiteOpenHelper implements FeedEntry {
    /**
     * IF NOT EXISTS keeps this statement from failing when the table is already there, whether on
     * first open or after onUpgrade.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + CACHE_TABLE+ " ("+ _ID+" LONG PRIMARY KEY, "+
                    TIME +" LONG ," +
                    KEY +" TEXT ," + VALUE +" TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedEntry.CACHE_TABLE;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;

    public FeedReaderDbHelper(Context context) {
        super(context,  context.getPackageName(), null, DATABASE_VERSION);
    }



    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
