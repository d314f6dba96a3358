/*
 * Holds one media item or one vote. It also defines the SQL table names, column names and CREATE
 * TABLE statements for both local tables. The six-argument constructor fills a media item, and the
 * two-argument one fills only id and votes, as VoteAdapter does when it stores a vote. It
 * implements Serializable, so instances can be written with Java serialization.
 */
package com.talrolix.classes;

import java.io.Serializable;

public class DataClass implements Serializable {
    /**
     * TABLE_NAME_1 holds media rows with all six columns, and TABLE_NAME_2 holds only an id and a
     * vote value.
     */
    public static final String TABLE_NAME_1 = "dataTable";
    public static final String TABLE_NAME_2 = "votesTable";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TABLE_TYPE = "tableType";
    public static final String COLUMN_VOTES = "votes";

    public static final String CREATE_TABLE_1 = "CREATE TABLE "+TABLE_NAME_1+"("+
            COLUMN_ID + " INTEGER," +
            COLUMN_NAME + " TEXT," +
            COLUMN_TITLE + " TEXT," +
            COLUMN_TYPE + " INTEGER," +
            COLUMN_TABLE_TYPE + " INTEGER," +
            COLUMN_VOTES + " INTEGER" +")";

    /**
     * Each vote row pairs an item id with the value sent to the server, +1 or -1.
     */
    public static final String CREATE_TABLE_2 = "CREATE TABLE "+TABLE_NAME_2+"("+
            COLUMN_ID + " INTEGER," +
            COLUMN_VOTES + " INTEGER" +")";

    private int id, type, tableType, votes;
    private String title, name;

    public String getTitle() {
        return title;
    }

    public DataClass(int id, int type, int tableType, int votes, String name, String title) {
        this.id = id;
        this.type = type;
        this.tableType = tableType;
        this.votes = votes;
        this.name = name;
        this.title = title;
    }

    /**
     * type and tableType stay 0 and name and title stay null. getType on such an object therefore
     * gives 0.
     */
    public DataClass(int id, int votes) {
        this.id = id;
        this.votes = votes;
    }

    public int getId() {
        return id;
    }

    /**
     * The adapters show type 0 as a picture and any other value as a video.
     */
    public int getType() {
        return type;
    }

    public int getTableType() {
        return tableType;
    }

    public int getVotes() {
        return votes;
    }

    public String getName() {
        return name;
    }
}
