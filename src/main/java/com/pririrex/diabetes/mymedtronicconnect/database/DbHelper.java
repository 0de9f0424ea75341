package com.pririrex.diabetes.mymedtronicconnect.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Runs one SQL statement on the given database. The database is a parameter because the open
 * helper runs statements while creating it, before App.self.db is assigned. SQL errors reach the
 * caller.
 */
public class DbHelper {

    public static void exec(SQLiteDatabase db, String sql, String[] bindArgs) {
        if (bindArgs == null) {
            db.execSQL(sql);
        } else {
            db.execSQL(sql, bindArgs);
        }
    }
}
