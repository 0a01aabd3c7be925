/*
 * Creates every table the app uses in one pass, the first time the helper opens a missing database
 * file. onCreate never runs again on an existing file, so schema changes need a higher DB_VERSION
 * and matching steps in onUpgrade.
 */
package com.fenvidex.phone2crm.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. Tables:
 * records  - work queue handled by LineService / BackgroundServiceJobIntent;
 * calls    - calls saved from this phone (status 1 while rows in records still refer to the call,
 *            0 once handled);
 * details  - per-call events written by CallDetails;
 * rules    - per-number rules;
 * contacts, statyst - kept for the clear and dump statements.
 */
public class DB extends SQLiteOpenHelper {

    /**
     * A different name starts a new, empty database file instead of reusing the old one.
     */
    private static final String DB_NAME = "CallTracker_DB_003.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 1;

    public DB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new queue row gets a null crm_result and i = 0 unless the insert sets them; the manual
        // call screen sets only status, history_id, type, path and destination.
        db.execSQL("create table records ("
                + "_id integer primary key autoincrement, "
                + "status integer default 0, "
                + "history_id integer, "
                + "type integer, "
                + "path text, "
                + "destination text, "
                + "crm_result text, "
                + "i integer default 0);");

        db.execSQL("create table calls ("
                + "_id integer primary key autoincrement, "
                + "phone_id integer, "
                + "status integer default 0, "
                + "crm_id text, "
                + "contact_name text, "
                + "number text, "
                + "storageType text, "
                + "date_time integer, "
                + "duration integer, "
                + "type integer, "
                + "crm_name text);");

        // Unlike the other tables, the key column here is id, not _id, so code that reads it by
        // name must use id.
        db.execSQL("create table details ("
                + "id integer primary key autoincrement, "
                + "call_id integer, "
                + "cod integer, "
                + "result integer, "
                + "info text, "
                + "descr text, "
                + "date_time integer);");

        // name is not null but has a default, so inserts may leave it out.
        db.execSQL("create table rules ("
                + "_id integer primary key autoincrement, "
                + "name text not null default '', "
                + "rule_id integer, "
                + "number text, "
                + "unknown integer default 0);");

        db.execSQL("create table contacts ("
                + "_id integer primary key autoincrement, "
                + "crm_id text, "
                + "name text, "
                + "number text);");

        db.execSQL("create table statyst ("
                + "_id integer primary key autoincrement, "
                + "name text, "
                + "value text);");
    }

    /**
     * Left empty, so raising DB_VERSION without adding steps here keeps the old tables exactly as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
