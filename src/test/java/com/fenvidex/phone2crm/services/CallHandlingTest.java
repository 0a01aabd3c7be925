package com.fenvidex.phone2crm.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import androidx.core.app.JobIntentService;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.DialogActivity;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.receivers.NetworkChangeReceiver;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 (a new call is handled by its rule), 7 (auto-save to Pipedrive) and 20 (service restart, boot). */
@RunWith(RobolectricTestRunner.class)
@Config(application = CallHandlingTest.App.class, shadows = CallHandlingTest.Jobs.class)
public class CallHandlingTest {

    /** The app as a fresh process starts it: Prefs and CrmData keep their first instance in static fields. */
    public static class App extends Phone2CrmApplication {
        @Override
        public void onCreate() {
            forget();
            super.onCreate();
        }

        /** Also after each test, for the tests that come next. */
        public static void forget() {
            ReflectionHelpers.setStaticField(Prefs.class, "prefsPtr", null);
            ReflectionHelpers.setStaticField(CrmData.class, "instance", null);
        }
    }

    /** The phone's call log (the host's part). */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table calls (_id integer primary key autoincrement, number, name, date, duration, type)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return db.query("calls", p, s, a, null, null, o);
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            Uri res = ContentUris.withAppendedId(u, db.insert("calls", null, v));
            getContext().getContentResolver().notifyChange(u, null);
            return res;
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    /** The system's job scheduler keeps the work that JobIntentService enqueues; run() does it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent().setComponent(job.getService()));
            return super.enqueue(job, item);
        }

        static void run() {
            while (!work.isEmpty()) {
                Intent i = work.remove(0);
                if (i.getComponent().getClassName().equals(LineService.class.getName())) {
                    ServiceController<LineService> c = Robolectric.buildService(LineService.class).create();
                    c.get().onHandleWork(i);
                    c.destroy();
                } else {
                    ServiceController<BackgroundServiceJobIntent> c =
                            Robolectric.buildService(BackgroundServiceJobIntent.class).create();
                    c.get().onHandleWork(i);
                    c.destroy();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private Application app;
    private ShadowAlarmManager alarms;
    private ServiceController<Phone2CrmService> service;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        resetJobs();
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        server = StandInServer.start(0, "tok");
        Prefs.getPrefsPtr().savePrefsByKey("backend_url", server.url());
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
        Phone2CrmService.startServiceOrUpdate(app);
        service = Robolectric.buildService(Phone2CrmService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        if (Phone2CrmService.getInstance() != null) service.destroy();
        server.stop();
        BillingClient.clearPurchasesForTest();
        resetJobs();
        App.forget();
    }

    private static void resetJobs() {
        Jobs.work.clear();
        // JobIntentService keeps the scheduler it first found, per service class.
        ((HashMap<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /** A call ends: the phone writes it to the call log. */
    private long call(String number, String name) {
        ContentValues cv = new ContentValues();
        cv.put(CallLog.Calls.NUMBER, number);
        cv.put(CallLog.Calls.CACHED_NAME, name);
        cv.put(CallLog.Calls.DATE, 1700000000000L);
        cv.put(CallLog.Calls.DURATION, 65L);
        cv.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        Uri uri = app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
        shadowOf(Looper.getMainLooper()).idle();
        return ContentUris.parseId(uri);
    }

    /** The newest started activity first. */
    private String nextActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    private String sql(String query) {
        String[] row = DBManager.getSingleRow(null, query, 1);
        return row == null ? null : row[0];
    }

    @Test
    public void alwaysAskDialogOpensCallScreenOrCloses() {
        Prefs.getPrefsPtr().savePrefsByKey("rule", 1);
        long id = call("+15551234", "Ann");

        Intent dlg = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dlg.getComponent().getClassName());
        assertEquals(id, dlg.getLongExtra("callHistoryId", 0));
        // CommonBroadcastReceiver's notification opens the same question.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent fromNotification = shadowOf(shadowOf(nm).getNotification(Phone2CrmService.NOTIF_START_DLG_ACT)
                .contentIntent).getSavedIntent();
        assertEquals(id, fromNotification.getLongExtra("callHistoryId", 0));

        Activity yes = Robolectric.buildActivity(DialogActivity.class, dlg).setup().get();
        yes.findViewById(R.id.dlg_yes_btn).performClick();
        Intent callScreen = shadowOf(yes).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), callScreen.getComponent().getClassName());
        assertEquals("+15551234", callScreen.getStringExtra("phone"));
        assertTrue(yes.isFinishing());

        Activity no = Robolectric.buildActivity(DialogActivity.class, fromNotification).setup().get();
        no.findViewById(R.id.dlg_no_btn).performClick();
        assertNull(shadowOf(no).getNextStartedActivity());
        assertTrue(no.isFinishing());
    }

    @Test
    public void eachRuleReachesItsEndAndPersonalRulesWin() {
        DBManager.executeReq(null, "insert into rules (name, rule_id, number, unknown) values"
                + " ('Bob', 2, '+15550002', 0), ('Cid', 3, '+1 (555) 000-3', 0)", false);
        Prefs.getPrefsPtr().savePrefsByKey("rule", 0);

        // Rule 0: the call screen over the main screen, each call only once.
        call("+15550001", "Al");
        assertEquals(".activity.CreateCallLogActivity", nextActivity());
        assertEquals(".activity.MainActivity", nextActivity());
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextActivity());
        // Bob's rule 2: nothing.
        call("+15550002", "Bob");
        assertNull(nextActivity());
        assertEquals("0", sql("select count(*) from records"));
        // Cid's rule 3, his number written another way: queued for auto-save.
        long id = call("15550003", "Cid");
        assertNull(nextActivity());
        assertEquals(app.getString(R.string.authentication_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("3", sql("select status from records where type=4 and history_id=" + id));
        // "Ignore personal rules": Bob gets the global rule.
        Prefs.getPrefsPtr().savePrefsByKey("GlobalRule", true);
        call("+15550002", "Bob");
        assertEquals(".activity.CreateCallLogActivity", nextActivity());
    }

    private void logIn(String token) {
        CrmData.saveCrmAccountInfo(server.url(), "", "", token, "", true);
        CrmData.setLogged(true);
    }

    /** The store records a purchase; the app's subscription check (asynchronous) finds it. */
    private void subscribe() {
        BillingClient.recordPurchaseForTest("montly_subs", System.currentTimeMillis());
        new Subscriptions(app).checkSubscription();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the queue; each alarm tick of LineService comes after its 5 s pause. */
    private void runQueue() {
        shadowOf(Looper.getMainLooper()).idle();
        Jobs.run();
        for (int tick = 0; tick < 10 && !alarms.getScheduledAlarms().isEmpty(); tick++) {
            Prefs.getPrefsPtr().savePrefsByKey(LineService.LS_LAST_LAUNCH, 0L);
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            Jobs.run();
        }
    }

    @Test
    public void autoSavedCallEndsAsPipedriveCallActivity() throws Exception {
        Prefs.getPrefsPtr().savePrefsByKey("rule", 3);
        logIn("tok");
        subscribe();
        long id = call("+15551234", "Ann");
        runQueue();

        assertEquals(1, server.persons().size());
        JSONObject person = server.persons().get(0);
        assertEquals(1, server.activities().size());
        JSONObject activity = server.activities().get(0);
        assertEquals("call", activity.getString("type"));
        assertEquals(person.getInt("id"), activity.getInt("person_id"));
        assertEquals("00:01", activity.getString("duration"));
        // The queue is empty, the local call row handled, and LineService's alarm gone.
        assertEquals("0", sql("select count(*) from records"));
        assertEquals(person.getString("id"), sql("select crm_id from calls where status=0 and phone_id=" + id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A recording's link, as the Drive upload leaves it (status 2), goes into the call's note.
        DBManager.executeReq(null, "insert into records (status, history_id, type, path, crm_result) values (2, "
                + id + ", 4, 'https://drive.google.com/open?id=F1', '" + activity.getString("id") + "')", false);
        Utils.launchLiveService();
        runQueue();
        assertTrue(server.activities().get(0).getString("note").contains("open?id=F1"));
        assertEquals("0", sql("select count(*) from records"));
    }

    @Test
    public void sendingWaitsForLoginAndSubscriptionFindsKnownPersonsAndDropsRefusedCalls() {
        Prefs.getPrefsPtr().savePrefsByKey("rule", 3);
        // Logged in, the store unpaid: nothing is sent, the row waits, the alarm ends.
        logIn("tok");
        call("+15551234", "Ann");
        runQueue();
        assertEquals("3", sql("select status from records"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Paid but logged out: still nothing.
        CrmData.setLogged(false);
        subscribe();
        app.sendBroadcast(new Intent(app, NetworkChangeReceiver.class));
        runQueue();
        assertEquals("3", sql("select status from records"));
        assertTrue(server.persons().isEmpty() && server.activities().isEmpty());

        // Logged in again: sent; the next call from that number finds the person.
        CrmData.setLogged(true);
        runQueue();
        call("15551234", "");
        runQueue();
        assertEquals(1, server.persons().size());
        assertEquals(2, server.activities().size());

        // The server refuses the token: the row fails (80), is removed, and the queue ends.
        logIn("wrong");
        call("+15559999", "Dan");
        runQueue();
        assertEquals(2, server.activities().size());
        assertEquals("0", sql("select count(*) from records"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceStartsAgainAfterStopAndAtBoot() {
        Phone2CrmService.stopAndRestart(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The system drops the sticky stop on stopReceiver's removeStickyBroadcast; Robolectric does not.
        ((Map<?, ?>) ReflectionHelpers.getField(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
                "stickyIntents")).clear();
        // 3 s later the alarm reaches CommonBroadcastReceiver, which starts the service again.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("ph2crmsrvrest", shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(Phone2CrmService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Prefs.getPrefsPtr().savePrefsByKey("rule", 0);
        call("+15551234", "Ann");
        assertEquals(".activity.CreateCallLogActivity", nextActivity());

        service.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Phone2CrmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
