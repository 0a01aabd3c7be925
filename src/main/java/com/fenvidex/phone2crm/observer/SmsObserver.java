package com.fenvidex.phone2crm.observer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Telephony;

/**
 * Watches the SMS provider. Phone2CrmService creates it when "logSMS" is on; every received or
 * sent message that appears after the last handled one is sent once as the broadcast
 * ACTION_CALL_EVENT, as CallsObserver does for calls, with "isMessage" and "messsageBody".
 */
public class SmsObserver extends CallsObserver {

    /** Long in the "Prefs" file: the SMS _id of the last message sent. */
    public static final String PREF_LAST_SMS_ID = "lastHandledSmsId";

    /**
     * Throws when the messages cannot be read (without READ_SMS); the observer is then not
     * registered.
     */
    public SmsObserver(Context context, Handler handler) {
        super(context, handler, Telephony.Sms.CONTENT_URI, PREF_LAST_SMS_ID);
    }

    /** Received and sent messages only: drafts and the outbox are not messages yet. */
    @Override
    protected String selection() {
        return super.selection() + " and " + Telephony.Sms.TYPE + " in ("
                + Telephony.Sms.MESSAGE_TYPE_INBOX + "," + Telephony.Sms.MESSAGE_TYPE_SENT + ")";
    }

    @Override
    protected void putEventExtras(Intent intent, Cursor c) {
        String address = c.getString(c.getColumnIndex(Telephony.Sms.ADDRESS));
        String body = c.getString(c.getColumnIndex(Telephony.Sms.BODY));
        intent.putExtra("phoneNumber", address);
        intent.putExtra("phoneNumberPre", address);
        intent.putExtra("date", c.getLong(c.getColumnIndex(Telephony.Sms.DATE)));
        intent.putExtra("duration", 0L);
        // Sms.TYPE uses 1 for received and 2 for sent, the same codes as incoming and outgoing
        // calls.
        intent.putExtra("type", c.getInt(c.getColumnIndex(Telephony.Sms.TYPE)));
        intent.putExtra("cached_name", "");
        intent.putExtra("isMessage", true);
        intent.putExtra("messsageBody", body == null ? "" : body);
    }
}
