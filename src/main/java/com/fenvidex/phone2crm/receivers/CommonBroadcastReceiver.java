package com.fenvidex.phone2crm.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.DialogActivity;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;

/**
 * Starts the service at boot and on the service's restart alarm ("type" = "ph2crmsrvrest"). For
 * "trydlgactst" (rule "always ask") it posts a notification that opens DialogActivity for the
 * call, so the question can still be reached when the dialog could not be shown.
 */
public class CommonBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "CommonBroadcastReceiver";
    public static final String TYPE_RESTART_SERVICE = "ph2crmsrvrest";
    public static final String TYPE_TRY_DIALOG_ACTIVITY = "trydlgactst";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String type = intent.getStringExtra("type");
            Log.d(TAG, "onReceive " + intent.getAction() + " type: " + type);
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || TYPE_RESTART_SERVICE.equals(type)) {
                Phone2CrmService.startServiceOrUpdate(context.getApplicationContext());
            } else if (TYPE_TRY_DIALOG_ACTIVITY.equals(type)) {
                showDialogNotification(context, intent.getStringExtra("json"));
            }
        } catch (Exception e) {
            Log.e(TAG, "onReceive E: " + e.getMessage());
        }
    }

    private void showDialogNotification(Context context, String json) throws Exception {
        ContactInfo ci = TextUtils.isEmpty(json) ? null : ContactInfo.getContactInfoWithStr(json);
        if (ci == null) {
            Log.e(TAG, "showDialogNotification: no call data");
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent dlgIntent = new Intent(context, DialogActivity.class);
        dlgIntent.putExtra("phone", ci.number);
        dlgIntent.putExtra("name", ci.name);
        dlgIntent.putExtra("duration", ci.duration);
        dlgIntent.putExtra("date", ci.date);
        dlgIntent.putExtra("callHistoryId", ci.callHistoryId);
        dlgIntent.putExtra("callHistoryName", TextUtils.isEmpty(ci.callHistoryName) ? ci.name : ci.callHistoryName);
        dlgIntent.putExtra("directionType", ci.directionType);
        dlgIntent.putExtra("isMessage", ci.isMessage);
        dlgIntent.putExtra("messsageBody", ci.messageBody);
        dlgIntent.putExtra("voice_record_filename", ci.voice_record_filename);
        dlgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, dlgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String who = TextUtils.isEmpty(ci.name) ? ci.number : ci.name;
        Notification notification = new NotificationCompat.Builder(context, Phone2CrmApplication.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.notif_save_call_title))
                .setContentText(who)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The same id as the service's start-dialog notification: a newer call replaces it.
        manager.notify(Phone2CrmService.NOTIF_START_DLG_ACT, notification);
    }
}
