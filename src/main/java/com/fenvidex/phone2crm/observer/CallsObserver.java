package com.fenvidex.phone2crm.observer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import com.fenvidex.phone2crm.tools.Log;

/**
 * Watches the call log. Every call that appears after the last handled one is sent once to
 * Phone2CrmService as the broadcast ACTION_CALL_EVENT with the extras its
 * onBroadcastReceiverAction reads. The last handled call-log _id is kept in the pref
 * PREF_LAST_CALL_ID, so a call is not sent again after a restart. SmsObserver does the same for
 * text messages.
 */
public class CallsObserver extends ContentObserver {

    private static final String TAG = "CallsObserver";
    public static final String ACTION_CALL_EVENT = "com.fenvidex.phone2crm.multi.action";
    /** Long in the "Prefs" file: the call-log _id of the last call sent. */
    public static final String PREF_LAST_CALL_ID = "lastHandledCallId";

    private final Context context;
    private final Uri uri;
    private final String prefLastId;

    /**
     * Throws when the call log cannot be read (for example without READ_CALL_LOG); the observer is
     * then not registered.
     */
    public CallsObserver(Context context, Handler handler) {
        this(context, handler, CallLog.Calls.CONTENT_URI, PREF_LAST_CALL_ID);
    }

    /**
     * Watches the provider at uri; the _id of the last row sent is kept in the pref prefLastId.
     */
    protected CallsObserver(Context context, Handler handler, Uri uri, String prefLastId) {
        super(handler != null ? handler : new Handler(Looper.getMainLooper()));
        this.context = context;
        this.uri = uri;
        this.prefLastId = prefLastId;
        // On the first registration the rows already there are taken as handled.
        if (getLastId() < 0) {
            setLastId(queryMaxId());
        }
        context.getContentResolver().registerContentObserver(uri, true, this);
        Log.d(TAG, "registered, last id: " + getLastId());
    }

    public void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(this);
        Log.d(TAG, "unregistered");
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            sendNewCalls();
        } catch (Exception e) {
            Log.e(TAG, "onChange E: " + e.getMessage());
        }
    }

    private void sendNewCalls() {
        long lastId = getLastId();
        Cursor c = context.getContentResolver().query(uri, null, selection(),
                new String[]{String.valueOf(lastId)}, CallLog.Calls._ID + " ASC");
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(CallLog.Calls._ID));

                Intent intent = new Intent(ACTION_CALL_EVENT);
                intent.setPackage(context.getPackageName());
                intent.putExtra("callHistoryId", id);
                putEventExtras(intent, c);
                // Stored before sending, so a failure later on does not send this row twice.
                setLastId(id);
                Log.d(TAG, "new " + prefLastId + ": " + id);
                context.sendBroadcast(intent);
            }
        } finally {
            c.close();
        }
    }

    /** The rows to send: _id above the last one sent. */
    protected String selection() {
        return CallLog.Calls._ID + ">?";
    }

    /** The extras of one call that onBroadcastReceiverAction reads. */
    protected void putEventExtras(Intent intent, Cursor c) {
        String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
        String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
        intent.putExtra("phoneNumber", number);
        intent.putExtra("phoneNumberPre", number);
        intent.putExtra("date", c.getLong(c.getColumnIndex(CallLog.Calls.DATE)));
        intent.putExtra("duration", c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)));
        intent.putExtra("type", c.getInt(c.getColumnIndex(CallLog.Calls.TYPE)));
        intent.putExtra("cached_name", name == null ? "" : name);
        intent.putExtra("isMessage", false);
        intent.putExtra("messsageBody", "");
    }

    /** The largest _id at uri, or 0 when there is none. */
    private long queryMaxId() {
        long maxId = 0;
        Cursor c = context.getContentResolver().query(uri,
                new String[]{CallLog.Calls._ID}, null, null, CallLog.Calls._ID + " DESC");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    maxId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return maxId;
    }

    private long getLastId() {
        return prefs().getLong(prefLastId, -1L);
    }

    private void setLastId(long id) {
        prefs().edit().putLong(prefLastId, id).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }
}
