/*
 * Holds one notification message (title, text, attached file name and id) together with the SQL
 * for its local table. In fileName, the string "NA" means there is no attachment. Messages built
 * from a push carry id 0, while those fetched from the server carry the server's id.
 */
package com.talrolix.classes;

public class FcmMessageClass {
    public static final String TABLE_NAME = "fcmTable";

    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_ID = "id";

    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("+
            COLUMN_ID + " INTEGER," +
            COLUMN_TITLE + " TEXT," +
            COLUMN_MESSAGE + " TEXT," +
            COLUMN_FILE_NAME + " TEXT" +
            ")";

    private String message, title, fileName;
    private int id;

    /**
     * Arguments come in the order message, title, fileName, id, which differs from the table's
     * column order.
     */
    public FcmMessageClass(String message, String title, String fileName, int id) {
        this.message = message;
        this.title = title;
        this.fileName = fileName;
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public int getId() {
        return id;
    }
}
