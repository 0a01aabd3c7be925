package com.fenvidex.phone2crm.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import com.fenvidex.phone2crm.tools.Log;

/**
 * Watches the SMS provider. Phone2CrmService only unregisters it; nothing creates it yet, so a
 * change is only logged.
 */
public class SmsObserver extends ContentObserver {

    private static final String TAG = "SmsObserver";

    private final Context context;

    public SmsObserver(Context context, Handler handler) {
        super(handler != null ? handler : new Handler(Looper.getMainLooper()));
        this.context = context;
        context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, this);
    }

    public void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d(TAG, "onChange");
    }
}
