/*
 * Keeps a long-running Android foreground service that listens for call events and, depending on a
 * stored rule, opens an activity stack or saves the call for later upload. onCreate records the
 * single live instance, registers a private stop receiver and runs Init. Init registers the
 * call-event receiver, queues LineService work and builds the calls observer, plus an SMS observer
 * when the "logSMS" preference is on. Each ACTION_CALL_EVENT broadcast flows through
 * onBroadcastReceiverAction into LogCallEvent, which reads the rule from getRuleForNumber.
 * onStartCommand promotes the service to the foreground under a fixed notification id, and
 * onDestroy undoes Init and clears the shared instance pointer.
 */
package com.fenvidex.phone2crm.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.DialogActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.OnboardingActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.observer.CallsObserver;
import com.fenvidex.phone2crm.observer.SmsObserver;
import com.fenvidex.phone2crm.receivers.CallsReceiver;
import com.fenvidex.phone2crm.receivers.CommonBroadcastReceiver;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works only as a started service: onBind returns null, so nothing can bind to it.
 */
public class Phone2CrmService extends Service {

    private static final String LOG_TAG = "Phone2CrmService";
    /**
     * Action of the sticky broadcast sent by stopAndRestart; the only receiver for it here is
     * stopReceiver, which onCreate registers as not exported.
     */
    private static final String ACTION_STOP = "com.m1m.ForegroundService.ACTION_STOP";

    /**
     * Set in onCreate only while it is null, and cleared in onDestroy, so a non-null value means
     * an instance has been created and not yet destroyed; startServiceOrUpdate relies on this to
     * avoid a second start.
     */
    private static Phone2CrmService ourInstancePtr = null;
    /**
     * Extra key checked on call-event broadcasts; any value other than -1 makes
     * onBroadcastReceiverAction queue LineService work and skip call handling entirely.
     */
    public static final String START_LINE_SERVICE_KEY = "startLS";

    /**
     * Id for the permission prompt posted by sendNotificationAboutStartDlgAfterCall; it differs
     * from NOTIFICATION_ID, so the prompt never replaces the foreground notification.
     */
    public static final int NOTIF_START_DLG_ACT = 5;

    /**
     * Returns null whenever no instance is alive, so callers must check the result before using
     * it.
     */
    public static Phone2CrmService getInstance() {
        return ourInstancePtr;
    }

    /**
     * Starts the service unless the app is still on its first run or an instance already exists.
     * The "firstOpenApp" preference defaults to true, so nothing starts until something stores
     * false for it. From Android 8.0, startForegroundService obliges the service to call
     * startForeground soon after, which onStartCommand does; below that a plain startService is
     * enough. Any exception from the start call is logged and swallowed.
     */
    public static void startServiceOrUpdate(Context context) {
        if(Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenApp", true)){
            return;
        }
        Phone2CrmService ptr  = getInstance();
        if(ptr == null){
            getDateString();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.hd(LOG_TAG, "startServiceOrUpdate " + " startForegroundService");
                    context.startForegroundService(new Intent(context, Phone2CrmService.class));
                } else {
                    Log.hd(LOG_TAG, "startServiceOrUpdate " + " startService");
                    context.startService(new Intent(context, Phone2CrmService.class));
                }
            } catch(Exception e){
                Log.e(LOG_TAG, "startServiceOrUpdate E: " + e.getMessage());
            }
        } else {
            Log.hd(LOG_TAG, "startServiceOrUpdate service started!");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        // Handles ACTION_STOP by leaving the foreground state and stopping the service, which then
        // leads to onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.hd(LOG_TAG, "stopReceiver onReceive " + "stopForeground " + intent);
            // A sticky broadcast is replayed to every later registration for its action, so it is
            // removed first; otherwise the next onCreate would receive it and stop the new
            // instance at once.
            context.removeStickyBroadcast(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passing true also removes the foreground notification.
                stopForeground(true);
            }
            stopSelf();
        }
    };
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static String getDateString(){
        // Produces the current wall-clock time as a day-month-year and 24-hour time string for log
        // lines; a new SimpleDateFormat is built per call because that class is not thread-safe.
        long millis = Calendar.getInstance().getTimeInMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyy HH:mm:ss");
        String dateString = dateFormat.format(new Date(millis));
        return dateString;
    }

    /**
     * Id of the ongoing service notification; startForeground and ShowNotification both post under
     * it, so a ShowNotification call replaces the foreground notification's content.
     */
    private static final int NOTIFICATION_ID = 1101;
    private static boolean bUseBackgroundMode = true;
    /**
     * Handler passed to both observers when Init creates them.
     */
    private static Handler observerHandler = null;
    /**
     * Partial wake lock held between setWakeLock and releaseWakeLock; it keeps the CPU running
     * while the screen may be off.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * acquire() without a timeout holds the lock until releaseWakeLock is called, so each call
     * needs a matching release.
     */
    public void setWakeLock(){
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"CT.Mobile");
        wakeLock.acquire();
    }

    /**
     * Does nothing when no lock was taken; the field is reset to null only after an actual
     * release.
     */
    public void releaseWakeLock(){
        if(wakeLock != null){
            if(wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first created instance is recorded; this is the pointer startServiceOrUpdate
        // and getInstance read.
        if(ourInstancePtr == null){
            ourInstancePtr = this;
            String dateStr = getDateString();
            Log.d(LOG_TAG, "onCreate ptr == " + ourInstancePtr + " Date " + dateStr, 5);
        } else {
            Log.d(LOG_TAG, "onCreate ptr != null");
        }
        // Registered as not exported so only broadcasts from this app reach the stop receiver;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(ACTION_STOP),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Init runs here, once per instance, rather than in onStartCommand, so repeated start
        // requests do not register observers or receivers again.
        Init();
    }
    /**
     * Stops the running instance through the sticky ACTION_STOP broadcast. If no instance is
     * running, the system holds the sticky intent and delivers it when the next onCreate registers
     * stopReceiver.
     */
    public static void stopAndRestart(Context context) {
        context.sendStickyBroadcast(new Intent(ACTION_STOP));
        Log.hd(LOG_TAG, "stop sendStickyBroadcast: " + ACTION_STOP);
        // the broadcast receiver restarts the service after a 3 s delay
        scheduleAlarm(context, 3L, 0L, null, false);
    }

    /**
     * The delay is in seconds: stopAndRestart passes 3, giving an alarm time of now plus 3000 ms.
     * The PendingIntent targets CommonBroadcastReceiver with the fixed request code 1, so
     * scheduling again before it fires replaces the earlier alarm instead of adding a second one.
     * RTC_WAKEUP wakes the device at that wall-clock time, and from KitKat on setExact is needed
     * because set may be deferred there.
     */
    private static void scheduleAlarm(Context context, long delay, long timeIntervals, String action, boolean isAlarm) {
        long alarmTime = System.currentTimeMillis() + delay * 1000;
        Log.d(LOG_TAG, "scheduleAlarm alarmTime: " + context);
        Intent intent = new Intent(context, CommonBroadcastReceiver.class);
        intent.putExtra("type", "ph2crmsrvrest");
        PendingIntent pintent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pintent);
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pintent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String dateStr = getDateString();
        Log.d(LOG_TAG, "onDestroy Phone2CrmService Date: " + dateStr);
        UnInit();
        ourInstancePtr = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            stopSelf();
        }
        unregisterReceiver(stopReceiver);
    }

    /**
     * Builds a notification like the one in onStartCommand from a caller-supplied ticker, title
     * and text; despite its name, the third parameter is the content text. Tapping the
     * notification opens MainActivity.
     */
    private Notification createNotification(String ticker,String title,String context) {

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification notification = new NotificationCompat.Builder(this, Phone2CrmApplication.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setWhen(System.currentTimeMillis())
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(context)
                .setPriority(Notification.PRIORITY_DEFAULT) // deprecated in API 26, still used below 26
                .setContentIntent(intent)
                .build();

        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    /**
     * Posts a high-importance notification that opens OnboardingActivity with a "code" extra
     * naming the permission to request. On Android 6.0 and above, if the app cannot draw overlays,
     * the code becomes "only_over_wind_perm"; otherwise it stays "only_add_perm". Creating the
     * channel on each call leaves the user's settings for an existing channel with the same id
     * unchanged.
     */
    private void sendNotificationAboutStartDlgAfterCall() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "channel_id_01";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "CT_CHANNEL";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        name,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Channel description");
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_notify)
                            .setWhen(System.currentTimeMillis() + 4000)
                            .setContentTitle("title")
                            .setContentText("body");

            Intent intent = new Intent(Phone2CrmService.this, OnboardingActivity.class);
            String code = "only_add_perm";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(Phone2CrmApplication.getAppContext())) {
                    code  = "only_over_wind_perm";
                }
            }
            intent.putExtra("code", code);

            // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this activity and request
            // code 0, so a tap always delivers the latest code extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Posting under the same id replaces an earlier prompt instead of stacking a new one.
            notificationManager.notify(NOTIF_START_DLG_ACT, notification);
        } catch (Exception e){
            Log.e(LOG_TAG, "sendNotif: E " + e.getMessage());
        }
    }
    /**
     * Replaces the text of the foreground notification by posting under NOTIFICATION_ID, marked
     * ongoing so the user cannot swipe it away. It uses notificationManager, which Init assigns,
     * so it can only be called after onCreate has run.
     */
    private void ShowNotification(String ticker,String title,String context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, Phone2CrmApplication.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(context);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK));

        // Because the ID remains unchanged, the existing notification is
        // updated.
        Notification n = mBuilder.build();
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(
                NOTIFICATION_ID,
                n);
    }

    /**
     * Assigned at the end of Init and null until then.
     */
    NotificationManager notificationManager;
    boolean success = false;
    boolean mIsSubscribed = false;
    boolean mAutoRenewEnabled = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(LOG_TAG, "onStartCommand");

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent intent1 = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this, Phone2CrmApplication.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getResources().getString(R.string.common_notification_title))
                        .setContentText(getResources().getString(R.string.service_notification_text))
                        .setContentIntent(intent1)
                        .build();

                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

                startForeground(NOTIFICATION_ID, notification);
            } else {
                notification = new NotificationCompat.Builder(this, Phone2CrmApplication.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getResources().getString(R.string.common_notification_title))
                        .setContentText(getResources().getString(R.string.service_notification_text))
                        .setPriority(Notification.PRIORITY_DEFAULT) // deprecated in API 26, still used below 26
                        .setContentIntent(intent1)
                        .build();
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e){
            Log.e(LOG_TAG, "onStartCommand E: " + e.getMessage());
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Non-null only while the calls observer is registered; isCallObserverLive reports this.
     */
    private CallsObserver callsObserver = null;
    private SmsObserver smsObserver = null;

    /**
     * Registers the call-event receiver, then queues LineService work, then creates the calls
     * observer. If enqueueWork or the observer constructor throws, callsObserver is left null, but
     * the SMS observer setup and the notification manager lookup still run.
     */
    private void Init() {
        try {
            registerUpdateReceiver();

            Context myContext = Phone2CrmApplication.getAppContext();
            Intent mIntent = new Intent(myContext, LineService.class);
            LineService.enqueueWork(myContext, mIntent);

            callsObserver = new CallsObserver(this, observerHandler);
            Log.he(LOG_TAG, "Init Observer OK ");
        } catch(Exception e){
            Log.e(LOG_TAG, "Init E: " + e.getMessage());
            callsObserver = null;
        }
        // Apart from the calls observer, so that one stays when READ_SMS is missing.
        if (Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false)) {
            // "logSMS" defaults to false, so no SMS observer exists until that preference is set;
            // a failure here leaves smsObserver null.
            try {
                smsObserver = new SmsObserver(this, observerHandler);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Init smsObserver E: " + e.getMessage());
            }
        }
        notificationManager = (NotificationManager)getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
        // createHelper only writes a log line.
        createHelper(1);
    }

    /**
     * Unregisters and drops the calls observer but leaves the SMS observer and the receivers in
     * place; afterwards isCallObserverLive returns false. A second call does nothing because of
     * the null check.
     */
    public void clearCallObserver(){
        if(callsObserver != null){
            Log.d(LOG_TAG, "clearCallObserver");
            callsObserver.unregisterObserver();
            callsObserver = null;
        }
    }

    /**
     * Only logs the value it is given; Init and LogCallEvent both pass 1.
     */
    public void createHelper(int bCreateForeground){
        Log.d(LOG_TAG, "createHelper; with: " + bCreateForeground);
    }

    /**
     * Logs the message as an error and shows it in a short toast prefixed with "Error: ".
     */
    void complain(String message) {
        Log.e(LOG_TAG, "**** Subscription Error: " + message);
        alert("Error: " + message);
    }
    void alert(String message) {
        // Toast.makeText needs a thread with a Looper, so this is meant to be called from the
        // service's main thread.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
    }

    /**
     * A single try covers both observers and the receiver, so an exception in an earlier step
     * skips the later ones; the exception is only logged.
     */
    private void UnInit() {
        try {
           if(callsObserver != null){
                callsObserver.unregisterObserver();
                Log.d(LOG_TAG, "UnInit callsObserver");
                callsObserver = null;
            }
            if(smsObserver != null){
                smsObserver.unregisterObserver();
                Log.d(LOG_TAG, "UnInit smsObserver");
                smsObserver = null;
            }
            unregisterUpdateReceiver();
        } catch (Exception e){
            Log.e(LOG_TAG, "UnInit E: " + e.getMessage());
        }
    }

    /**
     * Chooses the follow-up rule for a call. The stored "rule" value is the default, and a stored
     * -1 is replaced by 1 and saved. If "GlobalRule" is true or the number is empty, that default
     * is returned as is. Otherwise DBManager looks up a per-number rule, and any result other than
     * -10 takes precedence. Example: stored rule 3 with GlobalRule false gives 0 when the lookup
     * returns 0, and 3 when it returns -10.
     */
    public int getRuleForNumber(String number, String name){
        int rule = Prefs.getPrefsPtr().getPrefsIntByKey("rule");
        if(rule == -1){
            Prefs.getPrefsPtr().savePrefsByKey("rule", 1);
            rule = 1;
        }
        boolean useGlobalRule = Prefs.getPrefsPtr().getPrefsBoolByKey("GlobalRule", false);
        Log.d(LOG_TAG, "getRuleForNumber useGlobalRule: " + useGlobalRule, 3);
        if(useGlobalRule){
            return rule;
        }
        if(TextUtils.isEmpty(number)){
            return rule;
        }
        int mRule = DBManager.getInfoFromRulesForNumber(null, number, name, true);
        if(mRule != -10) {
            rule = mRule;
        }

        return rule;
    }

    /**
     * Routes one call or message event by its rule: 0 and 1 open activities, 3 saves
     * automatically, and any other value does nothing. A null or empty voice_record_filename_
     * becomes "", so the extras and the saved record never carry null.
     */
    public void LogCallEvent(long callHistoryId, String number, String numberPre,
                             long date, long duration, int directionType, String name, String description,
                             int accountType, String voice_record_filename_, boolean isMessage, String messageBody){

        Log.d(LOG_TAG, "LogCallEvent file: " + voice_record_filename_);
        createHelper(1);

        ContactInfo sContactInfo = new ContactInfo();
        String voice_record_filename = TextUtils.isEmpty(voice_record_filename_) ? "" : voice_record_filename_;
        sContactInfo.Set(callHistoryId, -1, number, name, numberPre, date,
                duration, directionType,
                voice_record_filename, messageBody, isMessage, "");

        Log.hd(LOG_TAG, "LogCallEvent sContactInfo: " + sContactInfo.toString());

        int rule = getRuleForNumber(number, name);
        if (rule == 0
                || rule == 1) {

            // Starting through a TaskStackBuilder lets rule 0 put MainActivity under
            // CreateCallLogActivity so Back returns to it; rule 1 adds only DialogActivity.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(Phone2CrmApplication.getAppContext());
            Intent stackIntent;
            if (rule == 1) {

                stackIntent = new Intent(this, DialogActivity.class);
                Utils.fbAnalytics(null, "Ph_Service_DlgActivity_Try_Start", "", "", "", 1);
                Context myContext = Phone2CrmApplication.getAppContext();
                // Rule 1 also sends the event as JSON to CommonBroadcastReceiver; the "json" extra
                // is left out when getJson returns null.
                Intent intent1 = new Intent(myContext, CommonBroadcastReceiver.class);
                intent1.putExtra("type", "trydlgactst");
                JSONObject jo = sContactInfo.getJson();
                if(jo != null)
                    intent1.putExtra("json", jo.toString());
                myContext.sendBroadcast(intent1);

            } else {

                Intent mainStackIntent = new Intent(Phone2CrmApplication.getAppContext(), MainActivity.class);
                stackBuilder.addNextIntent(mainStackIntent);

                stackIntent = new Intent(this, CreateCallLogActivity.class);
                Utils.fbAnalytics(null, "Ph_Service_CallActivity_Try_Start", "", "", "", 1);
            }

            Log.hd(LOG_TAG, "LogCallEvent  intent rule " + rule);
            // Both activities receive the same extras; callHistoryName repeats name under a second
            // key.
            stackIntent.putExtra("phone", number);
            stackIntent.putExtra("name", name);
            stackIntent.putExtra("duration",  duration);
            stackIntent.putExtra("date", date);
            stackIntent.putExtra("callHistoryId", callHistoryId);
            stackIntent.putExtra("callHistoryName", name);
            stackIntent.putExtra("directionType", directionType);
            stackIntent.putExtra("isMessage", isMessage);
            stackIntent.putExtra("messsageBody", messageBody);
            stackIntent.putExtra("voice_record_filename", voice_record_filename);
            // A Service context has no task of its own, so an activity started from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            stackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            stackBuilder.addNextIntent(stackIntent);
            Log.d(LOG_TAG, String.format("LogCallEvent start intent: %s",
                    Utils.hidePartStr(stackIntent.getComponent().getClassName(), "(.*)\\W([\\w]*)", 1, "")));
            stackBuilder.startActivities();

        } else if(rule == 3){
            // Rule 3 only shows a warning toast when the user is not logged in or has neither
            // plan; the call is still saved in every case.
            if(!CrmData.isLogged()){
                Utils.showToastOnUiThread(Phone2CrmApplication.getAppContext().getString(R.string.authentication_fail));
            }  else if(!Utils.isAllowUseCorporatePlan() && !Utils.isAllowUsePersonalPlan()) {
                Utils.showToastOnUiThread(
                        String.format("Call Tracker: %s", Phone2CrmApplication.getAppContext().getString(R.string.msg_without_subscription)));
            }
            logCallAutoSave(callHistoryId, number, numberPre,
                    date, duration, directionType, name, description, accountType, voice_record_filename);
        }
    }

    /**
     * Queues a call for later upload instead of sending it now. The call data is built into a
     * ContactInfo, converted to JSON and stored in the records table with status 3 and type 4, and
     * Utils.launchLiveService is then called. accountType in the stored data comes from the
     * "accountKey" preference, and isMessage is always false. Every exception is logged and
     * swallowed, so a caller cannot tell whether the save succeeded.
     */
    public void logCallAutoSave(long callHistoryId, String ph, String phInitial,
                              long date, long duration, int directionType, String name, String description, int accountType, String voice_record_filename){
        try{
            Log.d(LOG_TAG, "logCallAutoSave ph: " + ph);
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.number = ph;
            contactInfo.description = "Call";
            contactInfo.name = name;
            contactInfo.accountType = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
            contactInfo.voice_record_filename = voice_record_filename;
            contactInfo.callHistoryId = callHistoryId;
            contactInfo.date = date;
            contactInfo.duration = duration;
            contactInfo.directionType = directionType;
            contactInfo.isMessage = false;
            // A non-empty name is also copied into lastName.
            if(!TextUtils.isEmpty(name)){
                contactInfo.lastName = name;
                contactInfo.name = name;
            }
            Utils.fbAnalytics(null, "Ph_Service_AutoSave_Start", "", "", "", 1);

            SQLiteDatabase database = null;
            try {
                database = DBManager.getInstance().openDatabase();
                String format = "insert into records (status, history_id,type,path,destination) values (%d,%d,%d,'','%s');";
                String destination = contactInfo.getJson().toString();
                String req = String.format(format,
                        3, callHistoryId, 4, destination);
                // The formatted string is used only for this log line; the statement that actually
                // runs binds the same four values.
                Log.d(LOG_TAG, "logCallAutoSave req: " + req);
                // the JSON is bound as an argument so quotes in it cannot break the statement
                database.execSQL("insert into records (status, history_id,type,path,destination) values (?,?,?,'',?);",
                        new Object[]{3, callHistoryId, 4, destination});
                // Reached only after a successful insert; a failed insert is logged and skips this
                // call.
                Utils.launchLiveService();
            } catch (Exception e) {
                Log.e(LOG_TAG, "logCallAutoSave E1: " + e.getMessage());
            } finally {
                // closeDatabase is called only when openDatabase returned a database, so a failed
                // open never closes a connection it did not get.
                if(database != null){
                    DBManager.getInstance().closeDatabase();
                }
            }

        } catch (Exception e){
            Log.e(LOG_TAG, "logCallAutoSave E: " + e.getMessage());
        }
    }

    /**
     * Sends a call to the CRM off the main thread and, on a non-null reply, records it in the
     * local calls table. An empty infoForComment marks the data as a call; otherwise
     * infoForComment must parse as JSON, and a parse failure sets bCanContinue to false so
     * doInBackground returns false at once. With valid JSON, isDataAboutCall stays false, and
     * doInBackground sends nothing and returns false.
     */
    class CreateDataSendTask extends AsyncTask<Void, Void, Boolean> {

        Context context;
        ContactInfo contactInfo;

        JSONObject jo = null;
        int listPosition = -1;

        boolean isDataAboutCall = false;

        boolean bCanContinue = true;

        CreateDataSendTask(Context ctx, ContactInfo ci, String infoForComment, int listPosition){
            this.context = ctx;
            this.contactInfo = ci;
            this.listPosition = listPosition;
            if(TextUtils.isEmpty(infoForComment)){
                isDataAboutCall = true;
            } else {
                try{
                    jo = new JSONObject(infoForComment);
                } catch(Exception e){
                    Log.e(LOG_TAG, "CreateDataSendTask- E: " + e.getMessage());
                    bCanContinue = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(LOG_TAG, "CreateDataSendTask->doInBackground;" +
                    "start:", 5);

            if(!bCanContinue) return false;

            try {
                // Cleared first so that any error left in ErrorLog after this run comes from this
                // send.
                ErrorLog.clear();
                if(isDataAboutCall){
                    String results = CrmData.getConfigureCRM().sendDataAboutCallToCrm(context, contactInfo);
                    if(results != null){
                        logToLocalDB(contactInfo, "call");
                        return true;
                    }
                }
            } catch(Exception e){
                String error_res = e.getMessage();
                Log.e(LOG_TAG, "CreateDataSendTask->doInBackground; E: " + error_res);
                // The exception message is stored only if nothing else recorded an error first, so
                // a more specific error set during the send is kept.
                if(!ErrorLog.isError() && !TextUtils.isEmpty(error_res)){
                    ErrorLog.set(0, error_res, "");
                }
            }
            return false;
        }
    }
    /**
     * Inserts one row into the calls table linking the CRM id to the phone's call history id,
     * tagged with the given storageType. date_time comes from timeStamp, contact_name from
     * callHistoryName and crm_name from name. closeDatabase runs after the try in every case,
     * including after a failed open or insert.
     */
    private void logToLocalDB(ContactInfo contactInfo, String storageType){
        SQLiteDatabase db = null;
        ContentValues cv = new ContentValues();

        try {
            db = DBManager.getInstance().openDatabase();
            if (db != null) {
                cv.clear();
                cv.put("crm_id", contactInfo.crmId);
                cv.put("phone_id", contactInfo.callHistoryId);
                cv.put("contact_name", contactInfo.callHistoryName);
                cv.put("number", contactInfo.number);
                cv.put("storageType", storageType);
                cv.put("date_time", contactInfo.timeStamp);
                cv.put("duration", contactInfo.duration);
                cv.put("type", contactInfo.directionType);
                cv.put("crm_name", contactInfo.name);
                db.insert("calls", null, cv);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "logToLocalDB E: " + e.getMessage());
        }
        DBManager.getInstance().closeDatabase();
    }
    /**
     * Creates a contact in the CRM off the main thread. onPostExecute only logs: any non-empty
     * reply counts as success and is also checked for whether it parses as JSON. A thrown
     * exception is logged and yields null, which is reported as not created.
     */
    class CreateContactTask extends AsyncTask<Void, Void, String> {

        Context context;
        ContactInfo contactInfo;

        CreateContactTask(Context ctx, ContactInfo ci){
            this.context = ctx;
            this.contactInfo = ci;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                ErrorLog.clear();
                return CrmData.getConfigureCRM().createContactInCrm(context, contactInfo);
            } catch(Exception e){
                Log.e(LOG_TAG, "Ph2CRM.CreateContactTask; doInBackgr E: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!TextUtils.isEmpty(result)) {
                Log.d(LOG_TAG, "Ph2CRM.CreateContactTask; Result: Contact created in CRM Success! Id - " + result);
                try {
                    JSONObject jo = new JSONObject(result);
                    Log.d(LOG_TAG, "Ph2CRM.CreateContactTask; Result: Contact created in CRM Success! Id - JSON " + jo.toString());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Ph2CRM.CreateContactTask; ERROR! Contact NOT parse result. JSON - " + result);
                }
            } else {
                Log.e(LOG_TAG, "Ph2CRM.CreateContactTask ERROR! Contact NOT created in CRM.");
            }
        }
    }

    /**
     * Normalises the number with Utils.getStringForPathSearch, overwriting the phone field, then
     * asks the CRM for matching objects. It returns the array, which is also kept in jsonArray, or
     * null when nothing is found or an exception occurs; error handling in ErrorLog follows the
     * same rule as in CreateDataSendTask.
     */
    class SearchContact extends AsyncTask<Void, Void, JSONArray> {
        JSONArray jsonArray = null;

        Context context;
        String phone;

        SearchContact(Context ctx, String ph){
            this.context = ctx;
            this.phone = ph;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try{
                phone = Utils.getStringForPathSearch(phone);
                ErrorLog.clear();

                jsonArray = CrmData.getConfigureCRM().searchObjectEvent(context, phone, true);
                if(jsonArray != null){
                    Log.d(LOG_TAG, "LogCallEvent; array:   arr" + jsonArray.toString());
                    return jsonArray;
                }
            } catch(Exception e){
                String error_res = e.getMessage();
                Log.e(LOG_TAG, "SearchContact->doInBackground; E: " + error_res);
                if(!ErrorLog.isError() && !TextUtils.isEmpty(error_res)){
                    ErrorLog.set(0, error_res, "");
                }
            }
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// <reciever> ///
    public void registerUpdateReceiver(){
        // Returns early when a receiver already exists, so repeated calls never register a second
        // one; unregisterUpdateReceiver clears the field so registration can happen again.
        try {
            if(actionBroadcastReceiver != null){
                return;
            }
            // Only ACTION_CALL_EVENT intents reach this receiver, and because it is not exported
            // only this app can send them.
            final IntentFilter actionFilter = new IntentFilter(CallsObserver.ACTION_CALL_EVENT);
            actionBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.hd(LOG_TAG, "actionBroadcastReceiver onReceive ");
                    onBroadcastReceiverAction(intent);
                }
            };
            Log.hd(LOG_TAG, "registerUpdateReceiver");
            ContextCompat.registerReceiver(this, actionBroadcastReceiver, actionFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e){
            Log.e(LOG_TAG, "registerUpdateReceiver; E: " + e.getMessage());
        }
    }
    /**
     * Set when the call-event receiver is registered and reset to null when it is unregistered.
     */
    private BroadcastReceiver actionBroadcastReceiver = null;

    public boolean isCallObserverLive(){
        return callsObserver != null;
    }

    /**
     * Unpacks one call event and passes it to LogCallEvent. Missing extras fall back to defaults:
     * callHistoryId and date become 0, duration and type become -1, and string extras become null.
     */
    private void onBroadcastReceiverAction(Intent intent) {
        try {
            int ls = intent.getIntExtra(Phone2CrmService.START_LINE_SERVICE_KEY, -1);
            // Checked before anything else, so a LineService start request never reaches
            // LogCallEvent.
            if(ls != -1) {
                Context myContext = Phone2CrmApplication.getAppContext();
                Intent mIntent = new Intent(myContext, LineService.class);
                LineService.enqueueWork(myContext, mIntent);
                Log.he(LOG_TAG, "onBroadcastReceiverAction start LS");
                return;
            }

            long callHistoryId = intent.getLongExtra("callHistoryId", 0);
            String ph = intent.getStringExtra("phoneNumber");
            String phoneInitial = intent.getStringExtra("phoneNumberPre");
            long date = intent.getLongExtra("date", 0);
            long duration = intent.getLongExtra("duration", -1);
            int dir = intent.getIntExtra("type", -1);
            String name = intent.getStringExtra("cached_name");

            // Events from this path always pass description as "" and accountType as -1.
            String description = "";
            int accountType = -1;
            String voice_record_filename = "";
            boolean isMessage = false;
            String messageBody = null;

            // The recording comes from CallsReceiver.getAndClearAudioFile; when it returns null
            // the event carries an empty path.
            File fileVoiceCall = CallsReceiver.getAndClearAudioFile();
            voice_record_filename = (fileVoiceCall != null) ? fileVoiceCall.getPath() : "";

            isMessage = intent.getBooleanExtra("isMessage", false);
            messageBody = intent.getStringExtra("messsageBody");

            LogCallEvent(callHistoryId, ph, phoneInitial, date, duration, dir, name, description,
                    accountType, voice_record_filename, isMessage, messageBody);
        }  catch(Exception e) {
            Log.e(LOG_TAG, "onBroadcastReceiverAction E: " + e.getMessage());
        }
    }

    /**
     * When no receiver is registered it only logs, so UnInit can call it even after registration
     * failed.
     */
    public void unregisterUpdateReceiver(){

        if (actionBroadcastReceiver != null) {
            Log.hd(LOG_TAG, "unregReceiver actBroadcastReceive");
            unregisterReceiver(actionBroadcastReceiver);
            actionBroadcastReceiver = null;
        } else {
            Log.he(LOG_TAG, "unregReceiver actBroadcastReceive was NULL!!!");
        }
    }
    /// </reciever> ///
    ///////////////////////////////////////////////////////////////////////////////////////////
}
