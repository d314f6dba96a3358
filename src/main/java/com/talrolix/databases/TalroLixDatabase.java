/*
 * Keeps three SQLite tables: the main content list, per-item vote counts, and FCM messages. The
 * main and FCM inserts replace their whole table each time, while votes are updated or inserted
 * per id. The read methods map columns by position, so the column order in the CREATE statements
 * held by DataClass and FcmMessageClass must match the indices used here. Most public methods
 * close the database they open before returning.
 */
package com.talrolix.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrolix.classes.DataClass;
import com.talrolix.classes.FcmMessageClass;

import java.util.ArrayList;

public class TalroLixDatabase extends SQLiteOpenHelper {
    /**
     * Raising this value makes onUpgrade run on existing installs, and that wipes all three
     * tables.
     */
    private static final int VERSION = 2;
    private static final String DATABASE_NAME = "talroLixDb";

    public TalroLixDatabase(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DataClass.CREATE_TABLE_1);
        db.execSQL(DataClass.CREATE_TABLE_2);
        db.execSQL(FcmMessageClass.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration step, so every stored row, votes included, is lost on any version
        // change.
        db.execSQL("DROP TABLE IF EXISTS " + DataClass.TABLE_NAME_1);
        db.execSQL("DROP TABLE IF EXISTS " + DataClass.TABLE_NAME_2);
        db.execSQL("DROP TABLE IF EXISTS " + FcmMessageClass.TABLE_NAME);
        onCreate(db);
    }

    private void deleteData(SQLiteDatabase db, String tableName) {
        String delete = "DELETE FROM " + tableName;
        db.execSQL(delete);
    }

    /**
     * Clears the main table and then inserts each item as a separate insert. An empty list leaves
     * the table empty.
     */
    public void insertMainData(ArrayList<DataClass> dataClassArrayList) {

        SQLiteDatabase db = this.getWritableDatabase();

        deleteData(db, DataClass.TABLE_NAME_1);

        for (DataClass dc : dataClassArrayList) {
            ContentValues values = new ContentValues();
            values.put(DataClass.COLUMN_ID, dc.getId());
            values.put(DataClass.COLUMN_NAME, dc.getName());
            values.put(DataClass.COLUMN_TYPE, dc.getType());
            values.put(DataClass.COLUMN_TABLE_TYPE, dc.getTableType());
            values.put(DataClass.COLUMN_VOTES, dc.getVotes());
            values.put(DataClass.COLUMN_TITLE, dc.getTitle());

            db.insert(DataClass.TABLE_NAME_1, null, values);
        }
        db.close();
    }

    public void insertFcmData(ArrayList<FcmMessageClass> fcmMessageClassArrayList) {
        SQLiteDatabase db = this.getWritableDatabase();

        deleteData(db, FcmMessageClass.TABLE_NAME);

        for (FcmMessageClass fcmMessageClass : fcmMessageClassArrayList) {
            insertSingleFcmItem(fcmMessageClass, db);
        }
        db.close();
    }

    /**
     * With a null sd this opens its own writable database and leaves it open. When a database is
     * passed in, the caller keeps ownership and closes it, as insertFcmData does.
     */
    public void insertSingleFcmItem(FcmMessageClass fmc, SQLiteDatabase sd) {
        SQLiteDatabase db;
        if (sd == null)
            db = this.getWritableDatabase();
        else db = sd;

        ContentValues values = new ContentValues();
        values.put(FcmMessageClass.COLUMN_ID, fmc.getId());
        values.put(FcmMessageClass.COLUMN_TITLE, fmc.getTitle());
        values.put(FcmMessageClass.COLUMN_MESSAGE, fmc.getMessage());
        values.put(FcmMessageClass.COLUMN_FILE_NAME, fmc.getFileName());

        db.insert(FcmMessageClass.TABLE_NAME, null, values);
    }

    /**
     * Updates the vote count when a row with this id exists and reports whether it did. The cursor
     * is closed on both paths, and the database is left open for insertVote to close.
     */
    private boolean updateIfVoteExists(DataClass dataClass, SQLiteDatabase db) {

        String selectQuery = "SELECT * FROM " + DataClass.TABLE_NAME_2 + " WHERE " + DataClass.COLUMN_ID + " = " + dataClass.getId();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            db.execSQL("UPDATE " + DataClass.TABLE_NAME_2 + " SET " + DataClass.COLUMN_VOTES + " = " + dataClass.getVotes() + " WHERE " + DataClass.COLUMN_ID + " = " + dataClass.getId());
            cursor.close();
            return true;
        }

        cursor.close();

        return false;
    }

    /**
     * Returns -1 when no row matches. It reads column index 1 as the vote count, and if several
     * rows match, the last one read wins.
     */
    public int getVoteData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        int votes = -1;

        String selectQuery = "SELECT * FROM " + DataClass.TABLE_NAME_2 + " WHERE " + DataClass.COLUMN_ID + " = " + id;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                votes = cursor.getInt(1);
            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();

        return votes;
    }

    /**
     * Acts as an upsert: it updates the row when the id exists and otherwise inserts a new one, so
     * each id keeps one row when writes go through here.
     */
    public void insertVote(DataClass dataClass) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (!updateIfVoteExists(dataClass, db)) {
            ContentValues values = new ContentValues();
            values.put(DataClass.COLUMN_ID, dataClass.getId());
            values.put(DataClass.COLUMN_VOTES, dataClass.getVotes());

            db.insert(DataClass.TABLE_NAME_2, null, values);
        }
        db.close();
    }

    public ArrayList<DataClass> getData(int tableType) {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<DataClass> dataClassArrayList = new ArrayList<>();

        DataClass dc;

        String selectQuery = "SELECT  * FROM " + DataClass.TABLE_NAME_1 + " WHERE " + DataClass.COLUMN_TABLE_TYPE + " = " + tableType;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                // Indices assume the column order id, name, title, type, tableType, votes, which
                // differs from the order of the DataClass constructor arguments.
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                String title = cursor.getString(2);
                int type = cursor.getInt(3);
                int tableT = cursor.getInt(4);
                int votes = cursor.getInt(5);

                dc = new DataClass(id, type, tableT, votes, name, title);

                dataClassArrayList.add(dc);

            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();

        return dataClassArrayList;
    }

    public ArrayList<FcmMessageClass> getFcmData() {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<FcmMessageClass> fcmMessageClassArrayList = new ArrayList<>();

        FcmMessageClass fmc;

        String selectQuery = "SELECT  * FROM " + FcmMessageClass.TABLE_NAME;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                String message = cursor.getString(2);
                String fileName = cursor.getString(3);

                // The constructor takes message, title, fileName, id, while the columns are read
                // as id, title, message, fileName.
                fmc = new FcmMessageClass(message, title, fileName, id);

                fcmMessageClassArrayList.add(fmc);

            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();

        return fcmMessageClassArrayList;
    }
}
