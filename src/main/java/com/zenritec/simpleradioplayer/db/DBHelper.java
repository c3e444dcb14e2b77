/*
 * Creates and versions the SQLite database that stores radio channels, with one table holding an
 * autoincrement id, a URL and a name. On any version change, up or down, the table is dropped and
 * rebuilt, so stored channels are lost.
 */
package com.zenritec.simpleradioplayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "SimpleRadioChannels.db";
    /**
     * Raising this number makes the framework call onUpgrade, which wipes the channel table.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String CHANNELS_TABLE_NAME = "channels";
    public static final String CHANNELS_COLUMN_URL = "url";
    public static final String CHANNELS_COLUMN_NAME = "name";
    /**
     * The column is named _id because CursorAdapter-based lists such as SimpleCursorAdapter
     * require a column with that name.
     */
    public static final String CHANNELS_COLUMN_ID = "_id";

    private static final String SQL_CREATE_CHANNELS_TABLE = "create table " + CHANNELS_TABLE_NAME
            + " (" + CHANNELS_COLUMN_ID + " integer primary key autoincrement, "
            + CHANNELS_COLUMN_URL + " text, "
            + CHANNELS_COLUMN_NAME + " text )";

    private static final String SQL_DROP_CHANNELS_TABLE = "DROP TABLE IF EXISTS " + CHANNELS_TABLE_NAME;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CHANNELS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DROP_CHANNELS_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the drop-and-recreate path; without this override SQLiteOpenHelper
        // throws on a downgrade.
        onUpgrade(db, oldVersion, newVersion);
    }

}
