/*
 * Wraps the channel table with open, close, query, insert, update and delete calls used by the
 * activity and its loader. open() must run before any other call, because it creates the helper
 * and the writable database that every query and write uses. A single channel comes back as a
 * Bundle keyed by the Const channel keys, so it can be handed straight to the dialog as its
 * arguments.
 */
package com.zenritec.simpleradioplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.zenritec.simpleradioplayer.containers.Const;

public class DBManager {

    private final Context context;
    private SQLiteDatabase database;
    private DBHelper dbHelper;


    public DBManager(Context c) {
        context = c;
    }

    public void open() {
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Does nothing if open() was never called.
     */
    public void close() {
        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Returns every row and column in no set order; the caller owns the cursor and must close it
     * or hand it to a loader.
     */
    public Cursor getAllData() {
        Cursor cursor = database.query(DBHelper.CHANNELS_TABLE_NAME, null, null, null, null, null, null);
        return cursor;
    }

    public Bundle getChannel(long id){

        Bundle data = new Bundle();

        String where = DBHelper.CHANNELS_COLUMN_ID + " = ?";
        Cursor cursor = database.query(DBHelper.CHANNELS_TABLE_NAME, null, where,
                new String[] {String.valueOf(id)}, null, null, null);

        // If no row matches, the returned Bundle stays empty; a dialog given that Bundle reads id
        // 0 and opens in add mode.
        if(cursor.moveToFirst()) {

            // The id is stored only when a row was found, which keeps the Bundle empty on a miss.
            data.putLong(Const.CHANNEL_ID_KEY, id);

            int colIndexUrl = cursor.getColumnIndex(DBHelper.CHANNELS_COLUMN_URL);
            int colIndexName = cursor.getColumnIndex(DBHelper.CHANNELS_COLUMN_NAME);

            data.putString(Const.CHANNEL_URL_KEY, cursor.getString(colIndexUrl));
            data.putString(Const.CHANNEL_NAME_KEY, cursor.getString(colIndexName));
            
        }
        // The cursor is closed here because the values were already copied into the Bundle.
        cursor.close();
        
        return data;
    }

    public void addChannel(String url, String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.CHANNELS_COLUMN_URL, url);
        contentValues.put(DBHelper.CHANNELS_COLUMN_NAME, name);
        database.insert(DBHelper.CHANNELS_TABLE_NAME, null, contentValues);
    }

    public void updateChannel(long id, String url, String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.CHANNELS_COLUMN_URL, url);
        contentValues.put(DBHelper.CHANNELS_COLUMN_NAME, name);
        database.update(DBHelper.CHANNELS_TABLE_NAME, contentValues, DBHelper.CHANNELS_COLUMN_ID + " = ?",
                new String[] {String.valueOf(id)});
    }

    public void deleteChannel(long id) {
        // Matches rows by _id; if no row has that id, nothing is removed.
        database.delete(DBHelper.CHANNELS_TABLE_NAME, DBHelper.CHANNELS_COLUMN_ID + " = " + id, null);
    }
}
