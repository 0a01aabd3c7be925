/*
 * Drains the local records table by turning each pending row into BackgroundServiceJobIntent jobs,
 * and schedules a repeating trigger broadcast until the table is empty. Each onHandleWork run
 * checks login and subscription, throttles itself against the last launch time kept in Prefs,
 * calls sendUnsavedCalls, and then arms the next trigger with scheduleAlarm. That trigger is
 * either a repeating AlarmManager broadcast or, when the alrmempty preference holds a value, a
 * chain of sleeping threads that broadcast the same intent. The period and the thread chain's
 * state are static, so every instance and those threads share them.
 */
package com.fenvidex.phone2crm.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.observer.CallsObserver;
import com.fenvidex.phone2crm.receivers.NetworkChangeReceiver;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineService extends JobIntentService {
    private static final String LOG_TAG = "LineService";
    private final int LABEL_ABOUT_CALL_DATA_SAVED = 0;
    /**
     * Prefs key for the wall-clock millis at which sendUnsavedCalls last started; 0 means none,
     * which lets the next online run pass the throttle at once.
     */
    public static final String LS_LAST_LAUNCH = "ls_lastlaunch";
    /**
     * Seconds, used both as the throttle window in onHandleWork and as the delay and repeat
     * interval of the next trigger; onHandleWork sets it to MIN online, twice MIN when the upload
     * job is busy, and MAX offline.
     */
    public static long CUR_PERIOD_BETWEEN_LAUNCH = 5;//cur period between launch
    public static long MAX_SEC_BETWEEN_LAUNCH = 30;//sec max
    public static long MIN_SEC_BETWEEN_LAUNCH = 5;//sec min
    /**
     * Read by the sleepThread chain after its sleep; clearing it ends the chain at its next
     * wake-up.
     */
    private static boolean enableAlarmThread = true;
    /** The sleepThread chain's current thread; a live one is kept instead of starting another. */
    private static volatile Thread alarmThread = null;
    /**
     * Picks the intent in scheduleAlarm: while it is above 0 the action broadcast from
     * getAlarmIntent is used, otherwise an explicit intent to NetworkChangeReceiver carrying the
     * last launch time; it starts at 1 and grows by one per alarm set.
     */
    private static int countAlarm = 1;
    /**
     * Prefs key; any non-empty value switches scheduling from AlarmManager to the sleepThread
     * chain, see isAlarmOk.
     */
    private static final String PREF_ALARM_NEED_EMPTY = "alrmempty";
    /**
     * Job id passed to JobIntentService.enqueueWork; all work for this service is queued under it.
     */
    static final int JOB_ID = 1000;
    final String TAG = LOG_TAG;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.hd(TAG, "onDestroy");
    }

    /**
     * Queues an intent for onHandleWork on the JobIntentService worker; intents under the same
     * JOB_ID run one after another.
     */
    public static void enqueueWork(Context context, Intent work) {
        Log.d(LOG_TAG, "enqueueWork");
        enqueueWork(context, LineService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Runs first on every call, even when the table is empty, so handled calls whose
            // records are gone still get their status job queued.
            tryChangeCallsStatus(null);
            // getSingleRow returns the first column as text; a count of "0" means nothing is left,
            // so the trigger is stopped and no new one is set.
            String[] data = DBManager.getSingleRow(null, "select count(*) from records;",1);
            Log.hd(TAG, String.format("onHandleWork: %s",data[0]));
            if( "0".equals(data[0])) {
                Log.hd(TAG, "onHandleWork: cancelAlarm rec=0");
                cancelAlarm();
                return;
            }else if (intent != null){
                // With no CRM login or subscription nothing could be saved, so the trigger is
                // cancelled and not rescheduled.
                if(!getPermitionForSave()){
                    Log.he(TAG, "onHandleWork: ! getPermitionForSave");
                    cancelAlarm();
                    return;
                }
                if (Utils.isOnline(this)) {
                    // Reset before the throttle check, so when online the window is always MIN
                    // seconds, whatever the last run left in it.
                    CUR_PERIOD_BETWEEN_LAUNCH =  MIN_SEC_BETWEEN_LAUNCH;
                    long timeBegin = System.currentTimeMillis();
                    long oldTimeBegin = Prefs.getPrefsPtr().getLongPrefsByKey(LS_LAST_LAUNCH,0L);
                    long difference = timeBegin - oldTimeBegin;
                    Log.hd(TAG, String.format("difference: %d old %d", difference,oldTimeBegin));
                    // Example with MIN 5: a last launch 3000 ms ago gives 3000 > 5000 false, so
                    // the run is blocked and only rescheduled; at 7000 ms it proceeds. A reset
                    // LS_LAST_LAUNCH of 0 makes the difference the whole epoch time, so the run
                    // always proceeds.
                    if (difference > (CUR_PERIOD_BETWEEN_LAUNCH) * 1000) {
                        // While BackgroundServiceJobIntent reports itself running, nothing is sent
                        // and the period is doubled (10 s with MIN 5), so the next try comes
                        // later.
                        if(!BackgroundServiceJobIntent.isServiceRunning) {
                            sendUnsavedCalls();
                            Log.he(TAG, "Job  1 live: " + BackgroundServiceJobIntent.isServiceRunning);
                            Log.hd(TAG, String.format("onHandleWork min:%d max:%d cur:%d",MIN_SEC_BETWEEN_LAUNCH,MAX_SEC_BETWEEN_LAUNCH,CUR_PERIOD_BETWEEN_LAUNCH));
                        }
                        else {
                            Log.he(TAG, "Job running!!!");
                            CUR_PERIOD_BETWEEN_LAUNCH = MIN_SEC_BETWEEN_LAUNCH * 2;
                        }
                    }
                    else Log.he(TAG, "onHandleWork Block");
                }
                else {
                    Log.d(TAG, "onHandleWork offLine");
                    // Offline, the next try waits MAX seconds, 30 by default.
                    CUR_PERIOD_BETWEEN_LAUNCH = MAX_SEC_BETWEEN_LAUNCH;
                }
            }
            else {
                Log.d(TAG, "onHandleWork null");
            }
            // Reached on every path that did not return, including a null intent, so triggering
            // continues with whatever period was set above.
            scheduleAlarm();
        } catch (Exception exc) {
            Log.e(TAG, "onHandleWork E: " + exc.getMessage());
        }
    }

    /**
     * Arms the next trigger CUR_PERIOD_BETWEEN_LAUNCH seconds from now, using one of two
     * mechanisms chosen by isAlarmOk.
     */
    public void scheduleAlarm() {
        String type;
        if (isAlarmOk()) {
            Intent intent;

            if(countAlarm > 0) intent = getAlarmIntent();
            else {
                intent = new Intent(getApplicationContext(), NetworkChangeReceiver.class);
                intent.putExtra(LS_LAST_LAUNCH, Prefs.getPrefsPtr().getLongPrefsByKey(LS_LAST_LAUNCH,0L));
            }
            // Request code 12345 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so each
            // call replaces the previous alarm instead of adding one; cancelAlarm uses the same
            // code.
            PendingIntent pending = PendingIntent.getBroadcast(this, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            long alarmAt = System.currentTimeMillis() + CUR_PERIOD_BETWEEN_LAUNCH * 1000L;
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Inexact repeating RTC_WAKEUP alarm: it first fires about CUR seconds ahead and
            // repeats at that interval until cancelled or replaced, e.g. every 5 s online or 30 s
            // offline; the system may shift or batch it.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmAt, CUR_PERIOD_BETWEEN_LAUNCH * 1000L, pending);
            // Makes any running sleepThread chain stop at its next wake-up, so only the alarm
            // keeps firing.
            enableAlarmThread = false;
            countAlarm++;
            type = "alarm";
        } else {
            // Used when PREF_ALARM_NEED_EMPTY holds a value. A chain still running goes on, so
            // only one chain broadcasts at a time.
            enableAlarmThread = true;
            if (alarmThread == null || !alarmThread.isAlive()) sleepThread();
            type = "assyncTask";
        }
        Log.he(TAG, String.format("scheduleAlarm %s %d", type,CUR_PERIOD_BETWEEN_LAUNCH));
    }

    /**
     * Starts a thread that sleeps for the current period and then, if enableAlarmThread is still
     * set, broadcasts the alarm intent and starts its successor. The period is read at each sleep,
     * so changes to CUR_PERIOD_BETWEEN_LAUNCH apply from the next link. An interrupt or any other
     * exception ends the chain after logging.
     */
    private void sleepThread(){
        alarmThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Log.hd(TAG, "slThread begin");
                    Thread.sleep(CUR_PERIOD_BETWEEN_LAUNCH * 1000L);
                    if(enableAlarmThread){
                        Intent intent = getAlarmIntent();
                        // Sends through the application context, which stays valid after this
                        // service instance is destroyed.
                        Phone2CrmApplication.getAppContext().sendBroadcast(intent);
                        sleepThread();
                        Log.hd(TAG, "slThread after");
                    }
                }
                catch(Exception exc) {
                    Log.e(TAG, "sleepThread E: " + exc.getMessage());
                }
            }
        });
        alarmThread.start();
    }

    /**
     * Stops both mechanisms: it clears the thread-chain flag and, in alarm mode, cancels the
     * PendingIntent built from getAlarmIntent under request code 12345; PendingIntent matching
     * ignores extras. Resetting LS_LAST_LAUNCH to 0 lets the next online run skip the throttle
     * wait.
     */
    public void cancelAlarm() {
        enableAlarmThread = false;
        if (isAlarmOk()) {
            PendingIntent pending = PendingIntent.getBroadcast(this, 12345, getAlarmIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pending);
        }
        Log.he(TAG,"cancelAlarm");
        Prefs.getPrefsPtr().savePrefsByKey(LS_LAST_LAUNCH,0L);
    }

    /**
     * Implicit broadcast with the CallsObserver call-event action and START_LINE_SERVICE_KEY set
     * to 1; used by the alarm, the thread chain and cancelAlarm.
     */
    private Intent getAlarmIntent() {
        Intent intent = new Intent();
        intent.setAction(CallsObserver.ACTION_CALL_EVENT);
        intent.putExtra(Phone2CrmService.START_LINE_SERVICE_KEY,1);
        return intent;
    }

    /**
     * True when the alrmempty preference is null or empty, which selects AlarmManager; any other
     * value selects the thread chain.
     */
    private boolean isAlarmOk() {
        return TextUtils.isEmpty(Prefs.getPrefsPtr().getPrefsByKey(PREF_ALARM_NEED_EMPTY));
    }


    /**
     * Walks every row of records, newest _id first, and enqueues one BackgroundServiceJobIntent
     * job per row according to its status; rows that can no longer be handled are deleted. Returns
     * true only when rows were found and processed without an exception.
     */
    private boolean sendUnsavedCalls(){
        // Stored before any work, so the throttle in onHandleWork counts from the start of this
        // run even if the run fails.
        Prefs.getPrefsPtr().savePrefsByKey(LS_LAST_LAUNCH, System.currentTimeMillis());
        SQLiteDatabase db = null;
        Cursor c = null;
        boolean res = false;
        try {
            Log.hd(TAG, "sendUnsavedCalls start select _id,type,status from records: " + DBManager.testDB("select _id,type,status from records"));
            DBManager dbManager = DBManager.getInstance();
            db = dbManager.openDatabase();
            // Rows with status 70 or more are purged before the scan and never reach the switch
            // below.
            DBManager.executeReq(db,String.format("delete from records where status>=%d;", 70),false);
            // Read once for the whole scan; without it no row is sent, but the deletions below
            // still happen.
            boolean  permitionForSave = getPermitionForSave();
            c = db.rawQuery("select _id,path,type,destination,status,history_id,crm_result,i from records order by _id desc", null);
            if (c.getCount() > 0) {
                Log.hd(TAG, " sendUnsavedCalls-> " + DatabaseUtils.dumpCursorToString(c));
                String callScrVoiceCloudType = Prefs.getPrefsPtr().getVoiceCloud();
                Log.d(TAG, "sendUnsavedCalls to " + callScrVoiceCloudType);
                // action used to save the voice record to the selected cloud
                String toVoiceCloud ="";
                // An unknown or unset cloud type leaves toVoiceCloud empty, so status 1 recordings
                // whose file exists are then neither uploaded nor deleted.
                switch (callScrVoiceCloudType){
                    case "googledrive":
                        toVoiceCloud = BackgroundServiceJobIntent.ACTION_GOOGLE_DRIVE;
                        break;
                    case "crm":
                        toVoiceCloud = BackgroundServiceJobIntent.ACTION_DATA_FILE_TO_CRM;
                        break;
                    case "ftp":
                        toVoiceCloud = BackgroundServiceJobIntent.ACTION_FTP;
                        break;
                }
                // Collects delete statements during the scan; they run only after the cursor is
                // closed, so no rows are removed while it is being read. put(length, value)
                // appends.
                JSONArray array = new JSONArray();
                while (c.moveToNext()) {
                    int type = c.getInt(c.getColumnIndex("type"));
                    int id = c.getInt(0);
                    int status = c.getInt(c.getColumnIndex("status"));
                    String contactInfo = c.getString(c.getColumnIndex("destination"));
                    int histId = c.getInt(c.getColumnIndex("history_id"));
                    String path = c.getString(c.getColumnIndex("path"));
                    String crmCallId = c.getString(c.getColumnIndex("crm_result"));
                    switch(status) {
                        // Status 0: only type 4 rows are sent to the CRM as new calls; other types
                        // stay in the table.
                        case 0:
                            if ( permitionForSave && 4 == type) {
                                Intent intent = new Intent(LineService.this,BackgroundServiceJobIntent.class);
                                intent.putExtra(BackgroundServiceJobIntent.CONTACT_INFO, contactInfo);
                                intent.putExtra(BackgroundServiceJobIntent.HIST_ID, histId);
                                intent.putExtra(BackgroundServiceJobIntent.PATH, path);
                                intent.setAction(BackgroundServiceJobIntent.ACTION_CALL_TO_CRM);
                                BackgroundServiceJobIntent.enqueueWork(getApplicationContext(),intent);
                            }
                            break;
                        // Status 2: a row with no path is dropped; otherwise a description built
                        // from path and type is sent to update the CRM call named by crm_result.
                        case 2:
                            if(TextUtils.isEmpty(path)){
                                String command = String.format("delete from records where _id=%d;", id);
                                array.put(array.length(), command);
                            }
                            else if(permitionForSave){
                                String additionalDescription = CrmData.getAdditionDescrWithPath(path,type);
                                Intent intent = new Intent(LineService.this,BackgroundServiceJobIntent.class);
                                intent.putExtra(BackgroundServiceJobIntent.DATA, additionalDescription);
                                intent.putExtra(BackgroundServiceJobIntent.ID, id);
                                intent.putExtra(BackgroundServiceJobIntent.CRM_CALL_ID, crmCallId);
                                intent.putExtra(BackgroundServiceJobIntent.HIST_ID, histId);
                                intent.setAction(BackgroundServiceJobIntent.ACTION_CHANGE_DESCR);
                                BackgroundServiceJobIntent.enqueueWork(getApplicationContext(),intent);
                            }
                            break;
                        // Status 1: voice recording upload, for types 1 and 4 only. Type 1 keeps
                        // the file path in destination; type 4 keeps JSON there with the path
                        // under voice_record_filename. A JSON parse failure leaves the name empty,
                        // so that row is deleted too.
                        case 1:
                            if(4 == type || 1 == type){
                                String fileName = "";
                                if(1 == type) fileName = contactInfo;
                                else if(!TextUtils.isEmpty(contactInfo)) {
                                    try {
                                        JSONObject jsonObj = new JSONObject(contactInfo);
                                        fileName = jsonObj.optString("voice_record_filename");
                                    }catch (Exception exc){
                                        Log.e(TAG, "sendUnsavedCalls E1: " + exc.getMessage());
                                    }
                                }
                                if(TextUtils.isEmpty(fileName)){
                                    String command = String.format("delete from records where _id=%d;", id);
                                    array.put(array.length(), command);
                                }
                                else if(!new File(fileName).exists()) {
                                    Log.e(TAG, String.format("sendUnsavedCalls Err file %s dont exists id=%d", fileName, id));
                                    String command = String.format("delete from records where _id=%d;", id);
                                    array.put(array.length(), command);
                                }
                                else if(!TextUtils.isEmpty(toVoiceCloud) && permitionForSave){
                                    Intent intent = new Intent(LineService.this,BackgroundServiceJobIntent.class);
                                    intent.putExtra(BackgroundServiceJobIntent.HIST_ID, histId);
                                    intent.putExtra(BackgroundServiceJobIntent.PATH, fileName);
                                    intent.putExtra(BackgroundServiceJobIntent.ID, id).setAction(toVoiceCloud);
                                    BackgroundServiceJobIntent.enqueueWork(getApplicationContext(),intent);
                                }
                            }
                            break;
                        // Status 3: queues the auto-save job with the row's contact info.
                        case 3:
                            if ( permitionForSave) {
                                Intent intent = new Intent(LineService.this,BackgroundServiceJobIntent.class);
                                intent.putExtra(BackgroundServiceJobIntent.CONTACT_INFO, contactInfo);
                                intent.putExtra(BackgroundServiceJobIntent.ID, id);
                                intent.putExtra(BackgroundServiceJobIntent.HIST_ID, histId);
                                intent.setAction(BackgroundServiceJobIntent.ACTION_START_AUTO_SAVE);
                                BackgroundServiceJobIntent.enqueueWork(getApplicationContext(),intent);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (c != null) {
                    c.close();
                }
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        String command = array.getString(i);
                        DBManager.executeReq(db, command, true);
                    }
                }
                // Passes the still-open database, so the status check runs on this connection
                // before finally closes it.
                tryChangeCallsStatus(db);
                res = true;
            }
            else {
                Log.hd(TAG, "sendUnsavedCalls: cancelAlarm rec=0");
                tryChangeCallsStatus(db);
            }
        } catch (Exception exc){
            Log.e(TAG, "sendUnsavedCalls E: " + exc.getMessage());
        } finally {
            // Closes the cursor when the query found no rows, or a row's handling threw before the
            // close above.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            // Closes through the DBManager singleton that opened it, and only when openDatabase
            // succeeded.
            if (db != null) {
                DBManager.getInstance().closeDatabase();
            }
        }
        return res;
    }

    /**
     * Counts calls with status above 0 that no records row refers to through history_id =
     * phone_id; if any exist, one ACTION_CHANGE_STASUS_HANDLED_CALLS job is queued. db is null
     * when called from onHandleWork and is the open connection when called from sendUnsavedCalls.
     */
    private void tryChangeCallsStatus(SQLiteDatabase db){
        String sql = "select count(*) from calls c where status>0 and not exists (select * from records where history_id=c.phone_id)";
        String[] recordsCount = DBManager.getSingleRow(db,sql,1);
        if(!"0".equals(recordsCount[0])) {//в истории не нулевой
            Intent intent = new Intent(LineService.this,BackgroundServiceJobIntent.class);
            intent.setAction(BackgroundServiceJobIntent.ACTION_CHANGE_STASUS_HANDLED_CALLS);
            BackgroundServiceJobIntent.enqueueWork(getApplicationContext(),intent);
        }
    }

    /**
     * Decides whether data may be sent: false when the CRM session is not logged in, true in debug
     * mode, then false only when the subscription status equals SUBSCR_NO. An exception during the
     * checks yields true, so a failing check does not stop sending.
     */
    private boolean getPermitionForSave(){
        boolean res = false;
        try {
            if(!CrmData.isLogged()) {
                Log.e(TAG, "getPFS CRM Dont Logged");
                return res;
            }
            if(Utils.isDebugMode(this)) return res = true;

            if(Prefs.getPrefsPtr().getStatusSubscr() == Prefs.SUBSCR_NO){
                Log.e(TAG, "getPFS subscr null");
            }
            else res = true;

        }catch (Exception exc){
            res = true;
            Log.e(TAG, "getPermitionForSave E: " + exc.getMessage());
        }
        return res;
    }
}
