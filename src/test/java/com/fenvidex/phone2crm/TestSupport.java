/*
 * Helpers shared by the Robolectric tests. They provide a test Application that wipes the app's
 * singletons before its onCreate, a JobScheduler shadow that records what JobIntentService
 * enqueues, and an in-memory provider acting as the phone's call log and SMS store. The scheduler
 * itself runs nothing: runJobs and runQueue take the recorded Intents in order and run each on a
 * newly built service, idling the main looper between steps. waitFor and upload poll while the
 * app's or StandInServer's threads work. startServer writes backend_url into the "Prefs" file, so
 * it must run before code that reads that setting.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.android.billingclient.api.BillingClient;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.services.LineService;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the test classes share: the app started afresh, the host's job scheduler and call log, waiting for background work. */
public final class TestSupport {

    /** The application of every test (robolectric.properties): Robolectric keeps statics between tests, a new process does not. */
    public static class App extends Phone2CrmApplication {
        @Override
        public void onCreate() {
            // Runs before super.onCreate, so the app builds new singletons instead of reusing the
            // previous test's.
            resetStatics();
            super.onCreate();
        }
    }

    /** The system's job scheduler keeps the work that JobIntentService enqueues; runJobs() does it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives a test; resetStatics clears it. Each entry copies the work item's
         * intent and sets the job's service as its component, which tells runJobs which class to
         * build.
         */
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            WORK.add(new Intent(item.getIntent()).setComponent(job.getService()));
            // The superclass still records the job, keeping the shadow's own bookkeeping intact.
            return super.enqueue(job, item);
        }
    }

    /** The phone's call log (or SMS store): refuses readers without the permission, as the platform does. */
    public static class PhoneLog extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, gone with the provider; one table t holds
            // both call-log and SMS columns, so the same class serves either URI.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table t (_id integer primary key autoincrement, number text, name text, date integer,"
                    + " duration integer, type integer, address text, body text)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The permission depends on the authority: the call log's needs READ_CALL_LOG and any
            // other needs READ_SMS; a missing grant throws, so tests can exercise the app's
            // permission handling.
            String perm = CallLog.AUTHORITY.equals(u.getAuthority()) ? Manifest.permission.READ_CALL_LOG : Manifest.permission.READ_SMS;
            if (getContext().checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) throw new SecurityException(perm);
            // Projection, selection, arguments and order pass straight through, with no grouping.
            return db.query("t", p, s, a, null, null, o);
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            // Returns the URI with the new row id appended, e.g. ".../calls/1" for the first row;
            // notifyChange then wakes observers registered on that URI.
            Uri row = ContentUris.withAppendedId(u, db.insert("t", null, v));
            getContext().getContentResolver().notifyChange(u, null);
            return row;
        }
        /**
         * Deleting and updating change nothing and report 0 rows.
         */
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    private TestSupport() {
    }

    /** Forgets the app's first instances and the queued work. */
    public static void resetStatics() {
        // Private static fields are set by name through reflection; renaming any of them in the
        // app makes this fail at runtime.
        ReflectionHelpers.setStaticField(Prefs.class, "prefsPtr", null);
        ReflectionHelpers.setStaticField(CrmData.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "back_pressed", 0L);
        Jobs.WORK.clear();
        // JobIntentService keeps the scheduler it first found, per service class.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /** The app starts again, as a new process. */
    public static void startApp() {
        // Calls onCreate again on the same Application object; through App this first clears the
        // statics.
        app().onCreate();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; onboarded and startServer write their keys into this same file.
        return app().getSharedPreferences("Prefs", 0);
    }

    public static void idle() {
        // Runs every task posted to the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Runs the main looper until done holds, while other threads work. */
    public static void waitFor(BooleanSupplier done) {
        // A 20000 ms deadline; the condition is checked right after each idle, so one that already
        // holds returns without sleeping, and an interrupt fails the test as an AssertionError.
        for (long end = System.currentTimeMillis() + 20000; ; ) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first run: the privacy policy accepted on the launcher screen, which then shows the paywall. */
    public static void acceptPolicy(Activity onboarding) {
        ((CheckBox) onboarding.findViewById(R.id.policy_accept_cb)).setChecked(true);
        // Idling after the click lets the paywall that follows the policy be shown.
        onboarding.findViewById(R.id.policy_next_btn).performClick();
        idle();
    }

    /** What the first run leaves: the policy accepted, the first open over. */
    public static void onboarded() {
        // commit writes synchronously, so the next activity reads these values.
        prefs().edit().putBoolean("showPrivacyPolicyActivity", false).putBoolean("firstOpenApp", false).commit();
    }

    /** The stand-in Pipedrive and backend, the app's backend setting pointed at it. */
    public static StandInServer startServer(String token) throws IOException {
        // Port 0 lets the system choose a free port, and server.url() reports the one chosen.
        StandInServer server = StandInServer.start(0, token);
        prefs().edit().putString("backend_url", server.url()).commit();
        return server;
    }

    public static void logIn(StandInServer server, String token) {
        // Stores the server's URL and the token as the CRM account and marks the user logged in,
        // so tests skip the login screen.
        CrmData.saveCrmAccountInfo(server.url(), "", "", token, "", true);
        CrmData.setLogged(true);
    }

    /** The store records a purchase; the app's subscription check finds it. */
    public static void subscribe() {
        // checkSubscription then looks the purchase up, and idle lets its posted results land.
        BillingClient.recordPurchaseForTest("montly_subs", System.currentTimeMillis());
        new Subscriptions(app()).checkSubscription();
        idle();
    }

    /** Sets up the phone's call log, or SMS store, at uri. */
    public static void phoneLog(Uri uri) {
        // Each authority gets its own PhoneLog instance and database, so one test can set up both
        // the call log and the SMS store.
        Robolectric.setupContentProvider(PhoneLog.class, uri.getAuthority());
    }

    /** The phone writes a row (column, value, ...) into its call log or SMS store; returns the row's id. */
    public static long addRow(Uri uri, Object... kv) {
        ContentValues v = new ContentValues();
        // Every value is stored as a string, e.g. 1700000000000L as "1700000000000"; SQLite's
        // integer affinity turns it back into a number in integer columns.
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        // parseId reads the id from the last segment of the URI that insert returned.
        long id = ContentUris.parseId(app().getContentResolver().insert(uri, v));
        idle();
        return id;
    }

    /** Runs the queued work in order, as the system's job scheduler would. */
    public static void runJobs() {
        // remove(0) keeps the work first in, first out; work enqueued while a job runs is
        // appended, so follow-up work runs in the same call.
        while (!Jobs.WORK.isEmpty()) {
            Intent work = Jobs.WORK.remove(0);
            // The service class is loaded by the component's name; create() runs onCreate, and
            // onHandleWork is called by reflection because it is protected.
            ServiceController<? extends Service> c = Robolectric.buildService(ReflectionHelpers.loadClass(
                    TestSupport.class.getClassLoader(), work.getComponent().getClassName()).asSubclass(Service.class)).create();
            ReflectionHelpers.callInstanceMethod(c.get(), "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work));
            c.destroy();
            idle();
        }
    }

    /** Runs the queue: the work, then LineService's next runs (each after its 5 s pause) while it keeps its alarm. */
    public static void runQueue() {
        // Idling first lets posted enqueues reach WORK before it is drained.
        idle();
        runJobs();
        // At most 10 rounds, and only while an alarm is still scheduled; zeroing LS_LAST_LAUNCH
        // makes the last launch look long past, so launchLiveService is not held back by the
        // pause.
        for (int tick = 0; tick < 10 && !shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty(); tick++) {
            prefs().edit().putLong(LineService.LS_LAST_LAUNCH, 0L).commit();
            Utils.launchLiveService();
            runJobs();
        }
    }

    /** Waits for the backend to store an uploaded log file whose name ends with suffix. */
    public static File upload(StandInServer server, String suffix) {
        // The one-element array lets the lambda record its hit; if several files match, the last
        // one listed wins, and a missing folder (listFiles null) counts as no files.
        File[] hit = {null};
        waitFor(() -> {
            File[] files = new File(server.uploadsDir(), "multi-ct/logs").listFiles();
            for (File f : files == null ? new File[0] : files) if (f.getName().endsWith(suffix)) hit[0] = f;
            return hit[0] != null;
        });
        return hit[0];
    }
}
