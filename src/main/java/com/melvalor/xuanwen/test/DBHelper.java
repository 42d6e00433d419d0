/*
 * Opens the app's SQLite database "User.db" at schema version 6, with user, pub, leaftop,
 * message_center, chat_history and chat_recent tables. SQLiteOpenHelper calls onCreate for a new
 * database, which builds all six tables directly at the version-6 layout. For an existing database
 * it calls onUpgrade with the stored version, and onUpgrade's branches take that version straight
 * to 6. A schema change therefore needs three edits: a higher DB_VERSION, the new layout in
 * onCreate or createChatTable, and a branch for every older version.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade with the stored version as oldVersion.
     */
    private static final int DB_VERSION = 6;
    private static final String DB_NAME = "User.db";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Both tables already carry every column that later ALTERs add (media, usage type,
     * msg_username). Paths that call this need no further ALTERs. chat_recent alone has
     * msg_unread_count.
     */
    private void createChatTable(SQLiteDatabase db){
        //聊天表
        String sql1 = "CREATE TABLE chat_history (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "username VARCHAR," +
                "msg_from VARCHAR," +
                "msg_to VARCHAR," +
                "msg_content VARCHAR," +
                "msg_type VARCHAR," +
                "msg_usage_type VARCHAR," +
                "msg_time VARCHAR," +
                "msg_avatar VARCHAR," +
                "msg_nickname VARCHAR," +
                "msg_username VARCHAR," +
                "msg_media_url VARCHAR," +
                "msg_content_type VARCHAR," +
                "msg_media_extra VARCHAR," +
                "msg_state VARCHAR)";
        db.execSQL(sql1);

        //最近聊天表
        String sql2 = "CREATE TABLE chat_recent (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "username VARCHAR," +
                "msg_from VARCHAR," +
                "msg_to VARCHAR," +
                "msg_content VARCHAR," +
                "msg_type VARCHAR," +
                "msg_usage_type VARCHAR," +
                "msg_time VARCHAR," +
                "msg_avatar VARCHAR," +
                "msg_nickname VARCHAR," +
                "msg_username VARCHAR," +
                "msg_unread_count VARCHAR," +
                "msg_media_url VARCHAR," +
                "msg_content_type VARCHAR," +
                "msg_media_extra VARCHAR," +
                "msg_state VARCHAR)";
        db.execSQL(sql2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table user (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "username varchar," +
                "userpwd varchar," +
                "firstname varchar," +
                "headurl varchar," +
                "autologin integer)";
        db.execSQL(sql);
        String sql_pub = "create table pub (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "leaf_id varchar," +
                "pub_json varchar)";
        db.execSQL(sql_pub);
        String sql_top = "create table leaftop (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "leaf_id varchar," +
                "leaf_top_json varchar)";
        db.execSQL(sql_top);
        String sql_msg_center = "CREATE TABLE message_center (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "username VARCHAR," +
                "id VARCHAR," +
                "ctime VARCHAR," +
                "isread INTEGER," +
                "json VARCHAR)";
        db.execSQL(sql_msg_center);
        // The chat tables come last, after the four tables built inline above.
        this.createChatTable(db);
    }

    /**
     * Branches match oldVersion exactly, except the last block shared by 3 to 5. Traced: from 3,
     * the media columns, usage type and msg_username are added. From 4, usage type and
     * msg_username. From 5, only msg_username. From 1 or 2, the tables are created whole and no
     * ALTER runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 lacked message_center and both chat tables. The later blocks are skipped
        // because oldVersion stays 1.
        if(oldVersion == 1){
            String sql_msg_center = "CREATE TABLE message_center (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "username VARCHAR," +
                    "id VARCHAR," +
                    "ctime VARCHAR," +
                    "isread INTEGER," +
                    "json VARCHAR)";
            db.execSQL(sql_msg_center);
            this.createChatTable(db);
        }
        // Version 2 already had message_center, so only the chat tables are created.
        if(oldVersion == 2){
            this.createChatTable(db);
        }
        if(oldVersion == 3){
            // Adds the three media columns to both chat tables; existing rows get null.
            String sql1 = "ALTER TABLE chat_history ADD msg_media_url VARCHAR";
            String sql2 = "ALTER TABLE chat_history ADD msg_content_type VARCHAR";
            String sql3 = "ALTER TABLE chat_history ADD msg_media_extra VARCHAR";
            String sql4 = "ALTER TABLE chat_recent ADD msg_media_url VARCHAR";
            String sql5 = "ALTER TABLE chat_recent ADD msg_content_type VARCHAR";
            String sql6 = "ALTER TABLE chat_recent ADD msg_media_extra VARCHAR";
            db.execSQL(sql1);
            db.execSQL(sql2);
            db.execSQL(sql3);
            db.execSQL(sql4);
            db.execSQL(sql5);
            db.execSQL(sql6);

            //更改使用类型
            String sql7 = "ALTER TABLE chat_history ADD msg_usage_type VARCHAR";
            String sql8 = "ALTER TABLE chat_recent ADD msg_usage_type VARCHAR";
            db.execSQL(sql7);
            db.execSQL(sql8);
            // Fills the new column on existing rows, which would otherwise be null.
            String sql9 = "UPDATE chat_history SET msg_usage_type='normal'";
            String sql10 = "UPDATE chat_recent SET msg_usage_type='normal'";
            db.execSQL(sql9);
            db.execSQL(sql10);
        }
        // Version 4 had the media columns, so only the usage type is added and back-filled.
        if(oldVersion == 4){
            //更改使用类型
            String sql7 = "ALTER TABLE chat_history ADD msg_usage_type VARCHAR";
            String sql8 = "ALTER TABLE chat_recent ADD msg_usage_type VARCHAR";
            db.execSQL(sql7);
            db.execSQL(sql8);
            String sql9 = "UPDATE chat_history SET msg_usage_type='normal'";
            String sql10 = "UPDATE chat_recent SET msg_usage_type='normal'";
            db.execSQL(sql9);
            db.execSQL(sql10);
        }
        // Shared step for 3, 4 and 5, run after the branch above for that version.
        if(oldVersion >= 3 && oldVersion <= 5){
            String sql11 = "ALTER TABLE chat_history ADD msg_username VARCHAR";
            db.execSQL(sql11);
            String sql12 = "ALTER TABLE chat_recent ADD msg_username VARCHAR";
            db.execSQL(sql12);
        }
    }
}
