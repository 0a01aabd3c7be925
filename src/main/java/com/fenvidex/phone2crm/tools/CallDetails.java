package com.fenvidex.phone2crm.tools;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenvidex.phone2crm.database.DBManager;

/**
 * Writes per-call events to the details table: call_id = call-log id of the call, cod = event
 * code, result = 1 success / -1 failure, info and descr = the event's two texts.
 *
 * Codes: "cr_call" (sending the call to the CRM) 201; "save_call_rec_gd" (recording uploaded to
 * Google Drive; descr = path of the local recording) 301; "upd_descr_about_call_gd" (link added
 * to the CRM call's description; info = the added text) 401. Unknown codes are stored as 0.
 * Rows with cod 301/302 and result 1 are read back to delete uploaded recordings.
 */
public class CallDetails {

    private static final String TAG = "CallDetails";

    private static int getCod(String code) {
        if (code == null)
            return 0;
        switch (code) {
            case "cr_call":
                return 201;
            case "save_call_rec_gd":
                return 301;
            case "upd_descr_about_call_gd":
                return 401;
            default:
                return 0;
        }
    }

    public static void event(long callHistoryId, String code, int result, String info, String descr) {
        SQLiteDatabase db = null;
        try {
            int cod = getCod(code);
            Log.d(TAG, String.format("event call: %d; code: %s (%d); result: %d; info: %s; descr: %s",
                    callHistoryId, code, cod, result, info, descr));
            db = DBManager.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("call_id", callHistoryId);
            cv.put("cod", cod);
            cv.put("result", result);
            cv.put("info", info);
            cv.put("descr", descr);
            cv.put("date_time", System.currentTimeMillis());
            db.insert("details", null, cv);
        } catch (Exception e) {
            Log.e(TAG, "event E: " + e.getMessage());
        } finally {
            if (db != null)
                DBManager.getInstance().closeDatabase();
        }
    }
}
