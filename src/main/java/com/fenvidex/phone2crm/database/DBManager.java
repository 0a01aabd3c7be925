/*
 * Keeps one shared SQLiteDatabase behind a reference count and offers static helpers over it:
 * storing a call as queued, marking queued calls handled once no records row refers to them,
 * running raw statements and single-row queries, dumping a query for the logs, and finding,
 * changing or deleting per-number rules. initializeInstance must run before any getInstance call,
 * because getInstance throws otherwise. Every helper that opens the database also closes it in
 * finally. Helpers that accept a db argument open and close only when given null, so a caller can
 * run several of them on one connection it already holds.
 */
package com.fenvidex.phone2crm.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

/**
 * Shares one SQLiteDatabase between all callers. openDatabase() and closeDatabase() are paired;
 * the database is really closed when the last user closes it.
 *
 * calls.status: 1 = the call was queued for saving and rows in records may still refer to it,
 * 0 = handled (no records row refers to it any more; set by changeStatusCall()).
 */
public class DBManager {

    private static final String TAG = "DBManager";

    private static final int CALL_STATUS_HANDLED = 0;
    private static final int CALL_STATUS_QUEUED = 1;

    /** Returned by getInfoFromRulesForNumber when the number has no rule. */
    private static final int NO_RULE = -10;

    /**
     * Replaced on every initializeInstance call; a manager obtained earlier keeps its own helper
     * and counter.
     */
    private static DBManager instance;

    private final DB mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; it is read and written only
     * under this object's lock, together with mDatabase.
     */
    private int mOpenCounter = 0;

    private DBManager(DB helper) {
        mDatabaseHelper = helper;
    }

    public static synchronized void initializeInstance(DB helper) {
        instance = new DBManager(helper);
    }

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DBManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Gets a new connection when nobody holds one or the held one was closed; otherwise the
        // same instance is handed out, so nested users share it.
        if (mOpenCounter == 0 || mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        mOpenCounter++;
        return mDatabase;
    }

    /**
     * Decrements but never below zero, and closes only at zero. Two openDatabase calls give a
     * count of 2; the first close leaves 1 with the database still open. The second reaches 0,
     * closes it and clears mDatabase, so the next open fetches a fresh connection.
     */
    public synchronized void closeDatabase() {
        if (mOpenCounter > 0)
            mOpenCounter--;
        if (mOpenCounter == 0 && mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Stores the call in the local calls table with status 1 (queued). Returns true when the row
     * was inserted.
     */
    public boolean addCallToLocalDB(ContactInfo contactInfo) {
        SQLiteDatabase db = null;
        try {
            // Inside the try, so a failing open leaves db null and the finally skips
            // closeDatabase; that keeps the counter balanced, because the failed open never
            // incremented it.
            db = openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("phone_id", contactInfo.callHistoryId);
            cv.put("status", CALL_STATUS_QUEUED);
            cv.put("crm_id", contactInfo.crmId);
            cv.put("contact_name", contactInfo.callHistoryName);
            cv.put("number", contactInfo.number);
            cv.put("storageType", contactInfo.isMessage ? "sms" : "call");
            cv.put("date_time", contactInfo.date);
            cv.put("duration", contactInfo.duration);
            cv.put("type", contactInfo.directionType);
            cv.put("crm_name", contactInfo.name);
            // insert returns -1 when the row could not be written, which the method reports as
            // false.
            long rowId = db.insert("calls", null, cv);
            Log.d(TAG, "addCallToLocalDB phone_id: " + contactInfo.callHistoryId + " row: " + rowId);
            return rowId != -1;
        } catch (Exception e) {
            Log.e(TAG, "addCallToLocalDB E: " + e.getMessage());
            return false;
        } finally {
            if (db != null)
                closeDatabase();
        }
    }

    /**
     * Marks as handled (status 0) every queued call that no records row refers to any more.
     * Returns true when at least one call changed.
     */
    public static boolean changeStatusCall() {
        DBManager manager = getInstance();
        SQLiteDatabase db = null;
        try {
            db = manager.openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", CALL_STATUS_HANDLED);
            // The bound value is 0, so status>0 picks queued rows, and the correlated subquery
            // keeps a call queued while any records row has history_id equal to its phone_id. For
            // example, a call with phone_id 42 and status 1 stays at 1 while a records row with
            // history_id 42 exists, and drops to 0 on the first run after that row is gone.
            int count = db.update("calls", cv,
                    "status>? and not exists (select * from records where history_id=calls.phone_id)",
                    new String[]{String.valueOf(CALL_STATUS_HANDLED)});
            Log.d(TAG, "changeStatusCall changed: " + count);
            return count > 0;
        } catch (Exception e) {
            Log.e(TAG, "changeStatusCall E: " + e.getMessage());
            return false;
        } finally {
            if (db != null)
                manager.closeDatabase();
        }
    }

    /**
     * Runs the statement on db, or on a database opened and closed here when db is null.
     * log = write the statement to the log.
     */
    public static void executeReq(SQLiteDatabase db, String sql, boolean log) {
        // When the caller passes a database, the caller keeps ownership, and it is neither opened
        // nor closed here.
        boolean own = db == null;
        try {
            if (own)
                db = getInstance().openDatabase();
            if (log)
                Log.d(TAG, "executeReq: " + sql);
            db.execSQL(sql);
        } catch (Exception e) {
            // The exception is only logged and does not reach the caller.
            Log.e(TAG, "executeReq E: " + e.getMessage() + " sql: " + sql);
        } finally {
            if (own && db != null)
                getInstance().closeDatabase();
        }
    }

    /**
     * Returns the first row of the query as columnCount strings, or null when there is no row
     * (or the query fails). db may be null.
     */
    public static String[] getSingleRow(SQLiteDatabase db, String sql, int columnCount) {
        boolean own = db == null;
        Cursor c = null;
        try {
            if (own)
                db = getInstance().openDatabase();
            c = db.rawQuery(sql, null);
            if (!c.moveToFirst())
                return null;
            // columnCount must not exceed the columns the query returns; a larger value makes
            // getString throw, and the catch turns that into null, the same result as no row.
            String[] row = new String[columnCount];
            for (int i = 0; i < columnCount; i++)
                row[i] = c.getString(i);
            return row;
        } catch (Exception e) {
            Log.e(TAG, "getSingleRow E: " + e.getMessage() + " sql: " + sql);
            return null;
        } finally {
            // The cursor is closed before the database it reads from.
            if (c != null)
                c.close();
            if (own && db != null)
                getInstance().closeDatabase();
        }
    }

    /**
     * Text dump of the query result for the logs: the row count, then one line per row.
     */
    public static String testDB(String sql) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = getInstance().openDatabase();
            c = db.rawQuery(sql, null);
            StringBuilder sb = new StringBuilder();
            // getCount is read before iterating, but the cursor still starts before the first row,
            // so the moveToNext loop visits every row. A null column is appended as the text null.
            sb.append("rows: ").append(c.getCount());
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                sb.append("\n");
                for (int i = 0; i < names.length; i++) {
                    if (i > 0)
                        sb.append(", ");
                    sb.append(names[i]).append('=').append(c.getString(i));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "testDB E: " + e.getMessage();
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                getInstance().closeDatabase();
        }
    }

    /**
     * Returns rule_id of the rule stored for this number, or -10 when there is none. Numbers
     * match when their digits are equal, or when one ends with the other and the shorter has at
     * least 7 digits (the same number with and without a country/area prefix). An equal match wins
     * over a prefix match. db may be null. log = write the lookup to the log.
     */
    public static int getInfoFromRulesForNumber(SQLiteDatabase db, String number, String name, boolean log) {
        int rule = NO_RULE;
        String digits = Utils.getStringForPathSearch(number);
        // A number that yields no characters returns -10 without opening the database.
        if (TextUtils.isEmpty(digits))
            return rule;

        boolean own = db == null;
        Cursor c = null;
        try {
            if (own)
                db = getInstance().openDatabase();
            c = db.rawQuery("select rule_id, number from rules", null);
            // Holds the first qualifying suffix match until the scan ends, in case an exact match
            // appears later; later suffix matches never replace it.
            int prefixRule = NO_RULE;
            while (c.moveToNext()) {
                String ruleDigits = Utils.getStringForPathSearch(c.getString(1));
                if (TextUtils.isEmpty(ruleDigits))
                    continue;
                // An exact match ends the scan at once.
                if (ruleDigits.equals(digits)) {
                    rule = c.getInt(0);
                    break;
                }
                // Worked case, on strings as returned by getStringForPathSearch: a rule 5551234
                // and a number 4155551234 match, because the longer ends with the shorter and the
                // shorter has 7 characters. A rule 551234 would not match, having only 6.
                if (prefixRule == NO_RULE && Math.min(ruleDigits.length(), digits.length()) >= 7
                        && (ruleDigits.endsWith(digits) || digits.endsWith(ruleDigits))) {
                    prefixRule = c.getInt(0);
                }
            }
            // Falls back to the suffix match, which is itself -10 when none was found. If the
            // query throws, this step is skipped and the method returns -10 even when a suffix
            // match had been seen.
            if (rule == NO_RULE)
                rule = prefixRule;
        } catch (Exception e) {
            Log.e(TAG, "getInfoFromRulesForNumber E: " + e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (own && db != null)
                getInstance().closeDatabase();
        }
        if (log)
            Log.d(TAG, "getInfoFromRulesForNumber " + number + " (" + name + "): " + rule);
        return rule;
    }

    public static void deleteFtomTableRules(long id) {
        DBManager manager = getInstance();
        SQLiteDatabase db = null;
        try {
            db = manager.openDatabase();
            // Deletes by the row's _id; an unknown id deletes nothing and only logs a count of 0.
            int count = db.delete("rules", "_id=?", new String[]{String.valueOf(id)});
            Log.d(TAG, "deleteFtomTableRules id: " + id + " deleted: " + count);
        } catch (Exception e) {
            Log.e(TAG, "deleteFtomTableRules E: " + e.getMessage());
        } finally {
            if (db != null)
                manager.closeDatabase();
        }
    }

    /**
     * Sets rule_id of the rules row ruleRowId. db may be null.
     */
    public static void changeRule(SQLiteDatabase db, int ruleRowId, int newRule) {
        boolean own = db == null;
        try {
            if (own)
                db = getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("rule_id", newRule);
            // Matches on the row's _id, not on rule_id, so exactly one rules row changes, or none
            // when the id is unknown.
            int count = db.update("rules", cv, "_id=?", new String[]{String.valueOf(ruleRowId)});
            Log.d(TAG, "changeRule id: " + ruleRowId + " rule: " + newRule + " changed: " + count);
        } catch (Exception e) {
            Log.e(TAG, "changeRule E: " + e.getMessage());
        } finally {
            if (own && db != null)
                getInstance().closeDatabase();
        }
    }
}
