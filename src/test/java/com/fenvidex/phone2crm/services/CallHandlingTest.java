/*
 * Drives Phone2CrmService, its rules and the upload queue under Robolectric against a
 * StandInServer. Each test writes rows into the call log or SMS content. The running service sees
 * them at once. The test then checks which activity started, what the records and calls tables
 * hold, what the server received and which alarms remain. setUp creates the service from the very
 * intent startServiceOrUpdate queued, after everything it reads at start is prepared. tearDown
 * clears the billing stub's static purchases, so a subscription recorded by one test does not
 * carry into the next.
 */
package com.fenvidex.phone2crm.services;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.provider.Telephony;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.DialogActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.receivers.NetworkChangeReceiver;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A new call or SMS handled by its rule, auto-save through the queue to Pipedrive, and the service's restart and start at boot. */
@RunWith(RobolectricTestRunner.class)
public class CallHandlingTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private ServiceController<Phone2CrmService> service;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = app();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        phoneLog(CallLog.Calls.CONTENT_URI);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        server = startServer("tok");
        onboarded();
        Phone2CrmService.startServiceOrUpdate(app);
        // getNextStartedService takes the intent startServiceOrUpdate queued; startCommand(0, 1)
        // delivers it with flags 0 and start id 1.
        service = Robolectric.buildService(Phone2CrmService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Some tests destroy the service themselves; getInstance() is checked so it is not
        // destroyed twice.
        if (Phone2CrmService.getInstance() != null) service.destroy();
        server.stop();
        BillingClient.clearPurchasesForTest();
    }

    /** A call ends: the phone writes it to the call log. */
    private long call(String number, String name) {
        // Every call has the same date, a 65 s duration and the incoming type; only number and
        // name vary. The returned row id is what the service passes on as callHistoryId.
        return addRow(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, number, CallLog.Calls.CACHED_NAME, name,
                CallLog.Calls.DATE, 1700000000000L, CallLog.Calls.DURATION, 65, CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
    }

    /** The newest started activity first. */
    private String nextActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Each call removes the intent it returns, so repeated calls step back through older
        // starts; names are relative to the app package, e.g. .activity.MainActivity.
        return i == null ? null : i.getComponent().getShortClassName();
    }

    private String sql(String query) {
        // Only the first column is read; null when the query matches no row.
        String[] row = DBManager.getSingleRow(null, query, 1);
        return row == null ? null : row[0];
    }

    @Test
    public void alwaysAskDialogOpensCallScreenOrCloses() {
        // Rule 1 makes the service ask first: it starts DialogActivity for the call and also posts
        // a notification that opens the same dialog.
        Prefs.getPrefsPtr().savePrefsByKey("rule", 1);
        long id = call("+15551234", "Ann");

        Intent dlg = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dlg.getComponent().getClassName());
        assertEquals(id, dlg.getLongExtra("callHistoryId", 0));
        // CommonBroadcastReceiver's notification opens the same question.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found by the service's NOTIF_START_DLG_ACT id, and its
        // PendingIntent's saved intent must carry the same call id as the started dialog.
        Intent fromNotification = shadowOf(shadowOf(nm).getNotification(Phone2CrmService.NOTIF_START_DLG_ACT)
                .contentIntent).getSavedIntent();
        assertEquals(id, fromNotification.getLongExtra("callHistoryId", 0));

        Activity yes = Robolectric.buildActivity(DialogActivity.class, dlg).setup().get();
        yes.findViewById(R.id.dlg_yes_btn).performClick();
        // The yes button hands the number to CreateCallLogActivity and closes the dialog; the no
        // button below only closes it.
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
        // Cid's number is stored as '+1 (555) 000-3' while his call comes from 15550003, so
        // matching must ignore spaces, brackets, dashes and the plus sign.
        DBManager.executeReq(null, "insert into rules (name, rule_id, number, unknown) values"
                + " ('Bob', 2, '+15550002', 0), ('Cid', 3, '+1 (555) 000-3', 0)", false);
        // Global rule 0 applies to numbers with no personal rule, such as +15550001.
        Prefs.getPrefsPtr().savePrefsByKey("rule", 0);

        // Rule 0: the call screen over the main screen, each call only once.
        call("+15550001", "Al");
        assertEquals(".activity.CreateCallLogActivity", nextActivity());
        assertEquals(".activity.MainActivity", nextActivity());
        // A second change notification for the same call log must not open the call screen again.
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        idle();
        assertNull(nextActivity());
        // Bob's rule 2: nothing.
        call("+15550002", "Bob");
        assertNull(nextActivity());
        assertEquals("0", sql("select count(*) from records"));
        // Cid's rule 3, his number written another way: queued for auto-save.
        long id = call("15550003", "Cid");
        assertNull(nextActivity());
        // This test never calls logIn, so the send attempt ends with the authentication toast and
        // the record stays with status 3 and type 4.
        assertEquals(app.getString(R.string.authentication_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("3", sql("select status from records where type=4 and history_id=" + id));
        // "Ignore personal rules": Bob gets the global rule.
        Prefs.getPrefsPtr().savePrefsByKey("GlobalRule", true);
        call("+15550002", "Bob");
        assertEquals(".activity.CreateCallLogActivity", nextActivity());
    }

    @Test
    public void autoSavedCallEndsAsPipedriveCallActivity() throws Exception {
        Prefs.getPrefsPtr().savePrefsByKey("rule", 3);
        logIn(server, "tok");
        subscribe();
        long id = call("+15551234", "Ann");
        runQueue();

        assertEquals(1, server.persons().size());
        JSONObject person = server.persons().get(0);
        assertEquals(1, server.activities().size());
        JSONObject activity = server.activities().get(0);
        assertEquals("call", activity.getString("type"));
        assertEquals(person.getInt("id"), activity.getInt("person_id"));
        // The 65 s from call() is sent as hours and minutes, 00:01.
        assertEquals("00:01", activity.getString("duration"));
        // The queue is empty, the local call row handled, and LineService's alarm gone.
        assertEquals("0", sql("select count(*) from records"));
        // After sending, the calls row for this call id has status 0 and the person's CRM id, and
        // its records row is deleted.
        assertEquals(person.getString("id"), sql("select crm_id from calls where status=0 and phone_id=" + id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void sendingWaitsForLoginAndSubscriptionFindsKnownPersonsAndDropsRefusedCalls() {
        Prefs.getPrefsPtr().savePrefsByKey("rule", 3);
        // Logged in, the store unpaid: nothing is sent, the row waits, the alarm ends.
        logIn(server, "tok");
        call("+15551234", "Ann");
        runQueue();
        // Without a subscription the row keeps status 3 and no alarm is left, so the queue stops
        // rather than polling.
        assertEquals("3", sql("select status from records"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Paid but logged out: still nothing.
        CrmData.setLogged(false);
        subscribe();
        // The network change broadcast wakes the queue, yet with CrmData.setLogged(false) nothing
        // is sent.
        app.sendBroadcast(new Intent(app, NetworkChangeReceiver.class));
        runQueue();
        assertEquals("3", sql("select status from records"));
        assertTrue(server.persons().isEmpty() && server.activities().isEmpty());

        // Logged in again: sent; the next call from that number finds the person.
        CrmData.setLogged(true);
        runQueue();
        // 15551234 without the plus still matches Ann's person, so a second activity is created
        // but no second person.
        call("15551234", "");
        runQueue();
        assertEquals(1, server.persons().size());
        assertEquals(2, server.activities().size());

        // The server refuses the token: the row fails (80), is removed, and the queue ends.
        logIn(server, "wrong");
        call("+15559999", "Dan");
        runQueue();
        assertEquals(2, server.activities().size());
        assertEquals("0", sql("select count(*) from records"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutAlarmsOneThreadWakesTheQueue() throws Exception {
        // With alrmempty set, scheduleAlarm wakes the queue from a thread rather than through an
        // alarm.
        Prefs.getPrefsPtr().savePrefsByKey("alrmempty", "x");
        // The period is static; it is reset to MIN_SEC_BETWEEN_LAUNCH before the assertion, so a
        // failing check cannot leave the short period behind.
        LineService.CUR_PERIOD_BETWEEN_LAUNCH = 1;
        LineService queue = Robolectric.buildService(LineService.class).create().get();
        // Three runs each schedule the next wake-up; one thread wakes the queue once a period.
        for (int run = 0; run < 3; run++) queue.scheduleAlarm();
        waitFor(() -> wakeUps() > 0);
        // 300 ms more lets a second thread, if any, send a second wake-up before the alarm is
        // cancelled.
        Thread.sleep(300);
        queue.cancelAlarm();
        LineService.CUR_PERIOD_BETWEEN_LAUNCH = LineService.MIN_SEC_BETWEEN_LAUNCH;
        assertEquals(1, wakeUps());
    }

    private long wakeUps() {
        // Counts every broadcast since the test began that carries startLS equal to 1.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getIntExtra("startLS", 0) == 1).count();
    }

    @Test
    public void callQueuedOfflineIsSentWhenTheNetworkComesBack() {
        Prefs.getPrefsPtr().savePrefsByKey("rule", 3);
        logIn(server, "tok");
        subscribe();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network while the call is queued; the saved NetworkInfo is restored later to
        // bring the network back.
        shadowOf(cm).setActiveNetworkInfo(null);
        call("+15551234", "Ann");
        runJobs();
        assertTrue(server.persons().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle delivers the connectivity broadcast before the pending jobs run.
        idle();
        runJobs();
        assertEquals(1, server.persons().size());
    }

    @Test
    public void newSmsIsHandledByItsRuleWhenSmsLoggingIsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        phoneLog(Telephony.Sms.CONTENT_URI);
        // Type 1 is an incoming message; it exists before the service starts, so it must be
        // treated as old and open nothing.
        addRow(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS, "5550000", Telephony.Sms.TYPE, 1);
        Prefs.getPrefsPtr().savePrefsByKey("rule", 0);
        Prefs.getPrefsPtr().savePrefsByKey("logSMS", true);
        // The service is rebuilt so it starts with logSMS on and READ_SMS granted.
        service.destroy();
        service = Robolectric.buildService(Phone2CrmService.class).create().startCommand(0, 1);
        assertNull(nextActivity());   // messages from before are not handled

        long id = addRow(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS, "5551111", Telephony.Sms.BODY, "Send the offer",
                Telephony.Sms.DATE, 1700000000000L, Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("callHistoryId", 0));
        assertTrue(open.getBooleanExtra("isMessage", false));
        // A sent message reaches the call screen as CallLog's OUTGOING_TYPE.
        assertEquals(CallLog.Calls.OUTGOING_TYPE, open.getIntExtra("directionType", 0));
        assertEquals("5551111 Send the offer", open.getStringExtra("phone") + " " + open.getStringExtra("messsageBody"));
        assertEquals(".activity.MainActivity", nextActivity());
        // A draft is not a message yet; rule 2 ("don't save") opens nothing.
        addRow(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS, "5552222", Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_DRAFT);
        Prefs.getPrefsPtr().savePrefsByKey("rule", 2);
        // Rule 2 opens nothing for this incoming message, and the draft above opens nothing at
        // all.
        addRow(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS, "5553333", Telephony.Sms.TYPE, 1);
        assertNull(nextActivity());
    }

    @Test
    public void serviceStartsAgainAfterStopAndAtBoot() {
        Phone2CrmService.stopAndRestart(app);
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The system drops the sticky stop on stopReceiver's removeStickyBroadcast; Robolectric does not.
        ((Map<?, ?>) ReflectionHelpers.getField(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
                "stickyIntents")).clear();
        // 3 s later the alarm reaches CommonBroadcastReceiver, which starts the service again.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("ph2crmsrvrest", shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"));
        alarms.fireAlarm(alarm);
        idle();
        // The service is rebuilt from the intent the alarm's receiver started; a call under rule 0
        // then proves it watches the call log again.
        service = Robolectric.buildService(Phone2CrmService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Prefs.getPrefsPtr().savePrefsByKey("rule", 0);
        call("+15551234", "Ann");
        assertEquals(".activity.CreateCallLogActivity", nextActivity());

        service.destroy();
        // BOOT_COMPLETED while the service is down must start Phone2CrmService again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Phone2CrmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
