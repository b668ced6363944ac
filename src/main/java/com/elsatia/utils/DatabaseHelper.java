/*
 * Opens the app's SQLite database through SQLiteOpenHelper, passing the caller's name, cursor
 * factory and version straight to the base helper, and builds one User table the first time the
 * database file is created.
 */
package com.elsatia.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(
            Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context,name,factory,version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database file does not exist yet; id is
        // the primary key, so a second row with the same id is rejected, and the backquotes make
        // each column name a quoted identifier.
        String sql = "CREATE TABLE `User` ("
                +"`id` VARCHAR(60) PRIMARY KEY, "
                +"`bind` INTEGER, "
                +"`device` VARCHAR(80), "
                +"`fb_id` VARCHAR(80), "
                +"`fb_name` VARCHAR(80), "
                +"`email` VARCHAR(80), "
                +"`token` VARCHAR(500), "
                +"`regtime` VARCHAR(32), "
                +"`expired` INTEGER, "
                +"`used` INTEGER"
                +")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
