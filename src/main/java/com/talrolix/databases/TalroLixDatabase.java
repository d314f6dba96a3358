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
    private static final int VERSION = 2;
    private static final String DATABASE_NAME = "talroLixDb";

    public TalroLixDatabase(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dataTable(id INTEGER,name TEXT,title TEXT,type INTEGER,tableType INTEGER,votes INTEGER)");
        db.execSQL("CREATE TABLE votesTable(id INTEGER,votes INTEGER)");
        db.execSQL("CREATE TABLE fcmTable(id INTEGER,title TEXT,message TEXT,fileName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS dataTable");
        db.execSQL("DROP TABLE IF EXISTS votesTable");
        db.execSQL("DROP TABLE IF EXISTS fcmTable");
        onCreate(db);
    }

    private void deleteData(SQLiteDatabase db, String tableName) {
        String delete = "DELETE FROM " + tableName;
        db.execSQL(delete);
    }

    public void insertMainData(ArrayList<DataClass> dataClassArrayList) {

        SQLiteDatabase db = this.getWritableDatabase();

        deleteData(db, "dataTable");

        for (DataClass dc : dataClassArrayList) {
            ContentValues values = new ContentValues();
            values.put("id", dc.getId());
            values.put("name", dc.getName());
            values.put("type", dc.getType());
            values.put("tableType", dc.getTableType());
            values.put("votes", dc.getVotes());
            values.put("title", dc.getTitle());

            db.insert("dataTable", null, values);
        }
        db.close();
    }

    public void insertFcmData(ArrayList<FcmMessageClass> fcmMessageClassArrayList) {
        SQLiteDatabase db = this.getWritableDatabase();

        deleteData(db, "fcmTable");

        for (FcmMessageClass fcmMessageClass : fcmMessageClassArrayList) {
            insertSingleFcmItem(fcmMessageClass, db);
        }
        db.close();
    }

    public void insertSingleFcmItem(FcmMessageClass fmc, SQLiteDatabase sd) {
        SQLiteDatabase db;
        if (sd == null)
            db = this.getWritableDatabase();
        else db = sd;

        ContentValues values = new ContentValues();
        values.put("id", fmc.getId());
        values.put("title", fmc.getTitle());
        values.put("message", fmc.getMessage());
        values.put("fileName", fmc.getFileName());

        db.insert("fcmTable", null, values);
    }

    private boolean updateIfVoteExists(DataClass dataClass, SQLiteDatabase db) {

        String selectQuery = "SELECT * FROM votesTable WHERE id = " + dataClass.getId();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            db.execSQL("UPDATE votesTable SET votes = " + dataClass.getVotes() + " WHERE id = " + dataClass.getId());
            cursor.close();
            return true;
        }

        cursor.close();

        return false;
    }

    public int getVoteData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        int votes = -1;

        String selectQuery = "SELECT * FROM votesTable WHERE id = " + id;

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

    public void insertVote(DataClass dataClass) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (!updateIfVoteExists(dataClass, db)) {
            ContentValues values = new ContentValues();
            values.put("id", dataClass.getId());
            values.put("votes", dataClass.getVotes());

            db.insert("votesTable", null, values);
        }
        db.close();
    }

    public ArrayList<DataClass> getData(int tableType) {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<DataClass> dataClassArrayList = new ArrayList<>();

        DataClass dc;

        String selectQuery = "SELECT  * FROM dataTable WHERE tableType = " + tableType;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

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

        String selectQuery = "SELECT  * FROM fcmTable";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                String message = cursor.getString(2);
                String fileName = cursor.getString(3);

                fmc = new FcmMessageClass(message, title, fileName, id);

                fcmMessageClassArrayList.add(fmc);

            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();

        return fcmMessageClassArrayList;
    }
}
