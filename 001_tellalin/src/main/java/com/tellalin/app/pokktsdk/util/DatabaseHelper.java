/*
 * Wraps the SQLite file tellalin.db at schema version 1 and creates both tables the first time it
 * opens. open must run before insert, query, update or delete, because they all use the database
 * it stores. insert matches its values to the table's column list by position, while update takes
 * its own column names.
 */
package com.tellalin.app.pokktsdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * The SDK's database. Table index 1 is tbl_offer, 2 is tbl_notification; every column is text.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Row 0 is empty so that table index 1 or 2 can address its list directly.
     */
    private static final String[][] COLUMNS = {
            {},
            {"offer_id", "use_date", "expiry_days", "url", "video_file_name", "image_file_name"},
            {"notification_id", "app_id", "header", "body", "image_url", "image_local_path", "uuid", "timestamp",
                    "update_time", "repeat_by", "frequency", "dates", "hour", "days"}};

    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, "tellalin.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Joining with " TEXT, " and ending with " TEXT" makes every column text, as in CREATE
        // TABLE tbl_offer (offer_id TEXT, use_date TEXT, ..., image_file_name TEXT).
        db.execSQL("CREATE TABLE tbl_offer (" + TextUtils.join(" TEXT, ", COLUMNS[1]) + " TEXT)");
        db.execSQL("CREATE TABLE tbl_notification (" + TextUtils.join(" TEXT, ", COLUMNS[2]) + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    /**
     * Pairs columns and values by position; values needs at least as many entries as columns, and
     * any extras are ignored.
     */
    private static ContentValues values(String[] columns, String[] values) {
        ContentValues content = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            content.put(columns[i], values[i]);
        }
        return content;
    }

    /**
     * Inserts the values in the column order of the table index.
     */
    public long insert(String table, int tableIndex, String[] values) {
        return database.insert(table, null, values(COLUMNS[tableIndex], values));
    }

    public Cursor query(String table, int tableIndex, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        // Returns every column of the table in COLUMNS order, so cursor column i is entry i of
        // that list.
        return database.query(table, COLUMNS[tableIndex], selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor queryOrdered(String table, int tableIndex, String selection, String orderBy) {
        return query(table, tableIndex, selection, null, null, null, orderBy);
    }

    public int update(String table, String[] columns, String[] values, String where, String[] whereArgs) {
        return database.update(table, values(columns, values), where, whereArgs);
    }

    public int delete(String table, String where, String[] whereArgs) {
        return database.delete(table, where, whereArgs);
    }
}
