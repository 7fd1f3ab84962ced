/*
 * Caches string values by key at two levels: the SoftCaches map in memory and a SQLite table whose
 * rows carry an expiry time in milliseconds. write replaces any earlier entry for the key at both
 * levels. read checks memory first and then the newest unexpired row. Each delete method clears
 * memory along with the matching rows. Every method opens its own FeedReaderDbHelper and closes
 * the database before returning, and failures are printed and become a null or zero result instead
 * of an exception.
 */
package com.telnenor.api.request.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telnenor.api.request.SoftCaches;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatabaseCacherHelper implements FeedEntry {

    private final String TAG = "DatabaseCacherHelper";

    /**
     * Each method reassigns this with a fresh helper, so it only holds whatever the last call
     * created.
     */
    private FeedReaderDbHelper mDbHelper;
    private Context context;
    public DatabaseCacherHelper(Context context) {
        this.context = context;
    }


    /**
     * Deleting first leaves at most one row per key after a successful insert. The memory entry is
     * set before any database work, so it stays even when the insert fails.
     */
    public void write(Long minutes, String key, String value) {
        Log.d(TAG, "write: key = " + key);
        deleteOldCache(key);


        SoftCaches.put(key, value);
        try {

            mDbHelper = new FeedReaderDbHelper(context);
            SQLiteDatabase db = null;
            try {
                db = mDbHelper.getWritableDatabase();

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put(KEY, key);
                values.put(VALUE, value);
                // Expiry is the current time plus minutes times 60000 ms: with minutes 5 and a
                // clock at 1000 ms the row stores 301000. A null minutes fails unboxing here,
                // inside the inner try, so no row is written.
                values.put(TIME, Calendar.getInstance().getTimeInMillis() + (1000 * 60 * minutes));
                // Insert the new row,
                long newRowId = db.insert(CACHE_TABLE, null, values);
                db.close();
                Log.d(TAG, "write: " + newRowId);
            } catch (Exception e) {
                if (db != null)
                    db.close();
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String read(String key) {
        Log.d(TAG, "read: key = " + key);

        // A memory hit returns at once with no expiry check, so a value stays readable from memory
        // after its row has expired, until something clears the map.
        String x=   SoftCaches.get(key);
        if (x != null) return x;

        try {

            mDbHelper = new FeedReaderDbHelper(context);
            SQLiteDatabase db = null;
            try {
                db = mDbHelper.getReadableDatabase();

                // How you want the results sorted in the resulting Cursor
                String sortOrder =
                        TIME + " DESC";

                // Only rows for the key whose expiry is still ahead of now match, newest expiry
                // first and at most one. The list below therefore holds zero or one value, and
                // null means no live row. A value found here is not copied back into memory.
                Cursor c = db.query(
                        CACHE_TABLE,  // The table to query
                        new String[]{VALUE},             // The array of columns to return (pass null to get all)
                        KEY + "=? AND " + TIME + ">" + String.valueOf(Calendar.getInstance().getTimeInMillis()),              // The columns for the WHERE clause
                        new String[]{key},          // The values for the WHERE clause
                        null,                   // don't group the rows
                        null,                   // don't filter by row groups
                        sortOrder,               // The sort order
                        "1"                     // limit
                );

                List<String> values = new ArrayList<>();
                while (c.moveToNext()) {
                    values.add(c.getString(
                            c.getColumnIndexOrThrow(VALUE)));
                }
                c.close();
                db.close();
                String last = null;
                if (values.size() > 0)
                    last = values.get(0);

                Log.d(TAG, "read: " + last);
                return last;
            } catch (Exception e) {
                e.printStackTrace();
                if (db != null)
                    db.close();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @return delete rows count;
     */
    public int deleteOldCaches() {
        // Clears the whole memory map, not only expired keys. It then deletes rows whose expiry is
        // before now and returns how many went; the count stays 0 if the database step fails.
        SoftCaches.removeAll();
        int delete = 0;
        try {

            mDbHelper = new FeedReaderDbHelper(context);
            SQLiteDatabase db = null;
            try {
                db = mDbHelper.getReadableDatabase();
// Define 'where' part of query.
                String table = CACHE_TABLE;
                String[] whereArgs = {};
                String whereClause = TIME + "<" + String.valueOf(Calendar.getInstance().getTimeInMillis());
// Issue SQL statement.
                delete = db.delete(table, whereClause, whereArgs);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (db != null)
                    db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "deleteOldCaches: " + delete);
        return delete;
    }

    public int deleteAllCaches() {
        SoftCaches.removeAll();
        int delete = 0;
        try {

            mDbHelper = new FeedReaderDbHelper(context);
            SQLiteDatabase db = null;
            try {
                db = mDbHelper.getReadableDatabase();
// Define 'where' part of query.
                String table = CACHE_TABLE;
                String[] whereArgs = {};
                // Matches rows with an expiry of zero or more, which includes every row that write
                // stores with a non-negative minutes value.
                String whereClause = TIME + ">=0";
// Issue SQL statement.
                delete = db.delete(table, whereClause, whereArgs);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (db != null)
                    db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "deleteAllCaches: " + delete);
        return delete;
    }

    public int deleteOldCache(String key) {
        // Removes the key from memory and every row for it, expired or not; write calls this
        // before it inserts.
        SoftCaches.remove(key);
        int delete = 0;
        try {

            mDbHelper = new FeedReaderDbHelper(context);
            SQLiteDatabase db = null;
            try {
                db = mDbHelper.getReadableDatabase();
// Define 'where' part of query.
                String table = CACHE_TABLE;
                String[] whereArgs = {key};
                String whereClause = KEY + "=? ";
// Issue SQL statement.
                delete = db.delete(table, whereClause, whereArgs);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (db != null)
                    db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "deleteOldCache: " + delete);
        return delete;
    }
}
