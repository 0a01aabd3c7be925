/*
 * Application subclass that sets up process-wide services once per process in onCreate: analytics,
 * Firebase, file logging, preferences, the database manager, WorkHelper and CrmData. In single
 * mode (Utils.isMulti() false) it also seeds the CRM type from the build's set when none is stored
 * and migrates old preference keys. It then creates the notification channel and, if any record
 * row has status below 80, launches the live service. The statics it fills (context, sAnalytics,
 * m_Prefs) are null until onCreate runs, so getAppContext and getDefaultTracker depend on onCreate
 * having finished.
 */
package com.fenvidex.phone2crm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.amplitude.api.Amplitude;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvidex.phone2crm.database.DB;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.tools.WorkHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Phone2CrmApplication extends MultiDexApplication {
    /**
     * Used as the id of the notification channel created in createNotificationChanel; code that
     * posts to this channel needs the same string.
     */
    public static final String CHANNEL_ID = "com.fenvidex.phone2crm";

    private final static String LOG_TAG = "Phone2CrmApplication";
    private static Prefs m_Prefs;
    /**
     * Assigned in onCreate from getApplicationContext(); getAppContext returns null before that.
     */
    private static Context context;


    public Phone2CrmApplication() {
    }

    private static GoogleAnalytics sAnalytics;
    /**
     * Created lazily by getDefaultTracker and then reused for the life of the process.
     */
    private static Tracker mTracker;

    /*
    * Gets the default {@link Tracker} for this {@link Application}.
    * @return default tracker
    */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = sAnalytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAnalytics = GoogleAnalytics.getInstance(this);
        context = getApplicationContext();

        try {
            // A failure to initialize Firebase is swallowed so that startup continues without it.
            FirebaseApp.initializeApp(this);
        } catch (Exception e) {
        }

        // Constructed before any other Log call in this method, including clearOldLogs on the next
        // line.
        new Log(this, "Phone2CRM->", "/Phone2CRM/Logs/");
        Log.clearOldLogs(this, 50);

        // One try covers both calls: if the topic subscription throws, Amplitude is not
        // initialized either.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("CT");
            Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this);

        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate FirebaseMessaging E: " + e.getMessage());
        }

        m_Prefs = new Prefs(this);
        // Resets lastShowNotifDate to 0 on every process start.
        Prefs.getPrefsPtr().savePrefsByKey("lastShowNotifDate", 0);

        // The manager is initialized here, before any testDB or getSingleRow call later in
        // onCreate and createNotificationChanel.
        DBManager.initializeInstance(new DB(this));
        new WorkHelper(this);

        if (!Utils.isMulti()) {
            String crm = Prefs.getPrefsPtr().getPrefsByKey("TypeCRM");
            Log.he(LOG_TAG, "onCreate crm: " + crm);
            // Runs only when no type is stored. The position comes from the build's CRM set and
            // indexes crm_names_array. If that index is outside the array, the lookup throws
            // before any of the three preferences are written, and the exception is only logged.
            if (TextUtils.isEmpty(crm)) {
                try {
                    String crmSet = CrmData.getCrmTypeFromSet();
                    int position = CrmData.getNumberCRM(crmSet);
                    String name = getResources().getStringArray(R.array.crm_names_array)[position];
                    Prefs.saveIntPrefsByKey(this, "crm_position", position);
                    new Prefs(this).savePrefsByKey("NameCRM", name);
                    new Prefs(this).savePrefsByKey("TypeCRM", crmSet);
                    Log.he(LOG_TAG, "onCreate after crm: " + name);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "onCreate crm start config E: " + e.getMessage());
                }
            }

            // The migration runs after the seeding above and, like it, only in single mode.
            convertOldSettingsToNew();
        }

         new CrmData(this, Utils.isMulti());

        // In debug mode the app also subscribes to the "debug" topic and logs the newest 20 calls,
        // 10 details and 10 records rows.
        if (CrmData.isDebugMode()) {
            Log.he(LOG_TAG, "onCreate DEBUG autosave to: " + Prefs.getPrefsPtr().getPrefsIntByKey("accountKey"));

            try {
                FirebaseMessaging.getInstance().subscribeToTopic("debug");
            } catch (Exception e) {
                Log.he(LOG_TAG, "onCreate FirebaseMessaging debug E: " + e.getMessage());
            }

            Log.hd(LOG_TAG, "DBManager.calls " + DBManager.testDB("select * from calls order by _id desc limit 20"));
            Log.he(LOG_TAG, "DBManager.detals: " + DBManager.testDB("select * from details order by id desc limit 10"));
            Log.hd(LOG_TAG, "DBManager. record " + DBManager.testDB("select * from records order by _id desc limit 10"));


        }

        Log.d(LOG_TAG, "onCreate stat: " + DBManager.testDB("select * from statyst"));

        try {
            // Runs inside a try so that a failure here or in the version log line only logs an
            // error and does not stop startup.
            createNotificationChanel();
            Log.d(LOG_TAG, String.format("START v.%s crm:%s", BuildConfig.VERSION_NAME, CrmData.getCrmTypeFromSet()));

        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate E: " + e.getMessage());
        }
    }

    /**
     * The channel exists only on API 26 and up; on older versions that part is skipped, but the
     * pending-record check below still runs. Any exception from either part is caught and logged.
     */
    private void createNotificationChanel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = new NotificationChannel(
                        Phone2CrmApplication.CHANNEL_ID, "Call Tracker Service Channel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                serviceChannel.enableVibration(true);
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.createNotificationChannel(serviceChannel);
                }
            }


            // "limit 1" makes this an existence check: a non-null row means at least one record
            // has status below 80.
            if (DBManager.getSingleRow(null, String.format("select _id from records where status<%d limit 1", 80), 1) != null) {// found not send contacts
                Utils.launchLiveService();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "createNotificationChanel: " + e.getMessage());
        }
    }

    /**
     * Runs the migration at most once. It returns early while showPrivacyPolicyActivity is still
     * true (true is also the default when the key is unset), and returns early once firstOpenApp
     * is false. So it only proceeds when the privacy flag is false and firstOpenApp is true or
     * unset. It then sets both flags to false, so later launches take the early returns.
     */
    private void convertOldSettingsToNew() {
        if (Prefs.getPrefsPtr().getPrefsBoolByKey("showPrivacyPolicyActivity", true)) {// first launch
            Log.d(LOG_TAG, "convOldSettingsToNew frst launh");
            return;
        } else {
            if (!Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenApp", true)) {
                Log.d(LOG_TAG, "convOldSettingsToNew next launch");
                return;
            }

        }

        Log.he(LOG_TAG, "convOldSettingsToNew PREFS_CORPORATE_KEY bef: " + Prefs.getPrefsPtr().getPrefsByKey("prefscorporatekey"));

        Prefs.getPrefsPtr().savePrefsByKey("showPrivacyPolicyActivity", false); // first launch completed
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false); // first launch completed

        // The old key is read before it is deleted below, and it is copied to "ckct" only when it
        // is non-empty.
        String oldckct = Prefs.getPrefsPtr().getPrefsByKey("prefscorporatekey");
        if(!TextUtils.isEmpty(oldckct)) {
            Prefs.saveStringPrefsByKey(this, "ckct", oldckct);
        }

        // The flag is carried over under the shorter key only when it is true; a false or missing
        // value leaves the new key unwritten.
        boolean allowUnexpectedUseCorpKey = Prefs.getPrefsPtr().getPrefsBoolByKey("allowUnexpectedUseCorporateKey", false);
        if(allowUnexpectedUseCorpKey) {
            Prefs.getPrefsPtr().savePrefsByKey("allowUnexpectedUseCorpKey", allowUnexpectedUseCorpKey);
        }

        // The old keys are deleted only after their values have been copied.
        Prefs.deletePrefsByKey(this, "prefscorporatekey");
        Prefs.deletePrefsByKey(this, "allowUnexpectedUseCorporateKey");
    }

    /**
     * Reverses a JSON array by moving its elements from the end into a new array. For ids 23, 22,
     * 24, 21 it ends with jaN holding 21, 24, 22, 23 and arr empty.
     */
    private void test() {
        try {


            JSONArray arr = new JSONArray("[{\"id\":23,\"name\":\"Stage 3\",\"order\":1},{\"id\":22,\"name\":\"Stage 2\",\"order\":2},{\"id\":24,\"name\":\"Stage 14\",\"order\":3},{\"id\":21,\"name\":\"Stage 1\",\"order\":4}]");
            JSONArray jaN = new JSONArray();
            // Iterating from the last index means remove(i) only shifts elements that have already
            // been visited.
            for (int i = arr.length() - 1; i > -1; i--) {
                JSONObject object = arr.getJSONObject(i);
                jaN.put(jaN.length(), object);
                arr.remove(i);
                Log.he(LOG_TAG, "test i: " + i);
            }
            Log.he(LOG_TAG, "test af jaN: " + jaN);
            Log.he(LOG_TAG, "test af ja: " + arr);

        } catch (Exception e) {
            Log.e(LOG_TAG, "test E: " + e.getMessage());
        }
    }

    /**
     * Parses the fixed text "10:07 PM" with an English "hh:mm a" pattern; the English locale is
     * what lets the AM/PM marker parse. With only time fields, the result is the milliseconds for
     * that time on the epoch day in the default time zone, or 0 if parsing fails.
     */
    public long timeConvert(String dt) {
        Log.he(LOG_TAG, "timeConvert dt: " + "10:07 PM");
        long val = System.currentTimeMillis();
        SimpleDateFormat format1 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        Log.he(LOG_TAG, "timeConvert dt1: " + format1.format(val));
        long dt2 = 0;
        try {
            dt2 = format1.parse("10:07 PM").getTime();
        } catch (ParseException e) {
            Log.e(LOG_TAG, "timeConvert E: " + e.getMessage());
        }
        return dt2;
    }

    /**
     * Returns the context set in onCreate, or null if called before onCreate.
     */
    public static Context getAppContext() {
        return context;
    }


}
