/*
 * Reads and writes the app's settings in the SharedPreferences file "Prefs", through static
 * helpers that take a Context and instance getters and setters, some keyed by string resources and
 * some by literal keys. The first Prefs built becomes the shared instance returned by getPrefsPtr,
 * and getStatusSubscr and needGetSubscription call through it, so one must be constructed before
 * they run. On top of the stored values it decides subscription status, where recordings go,
 * whether to open a login or OAuth screen, and which UI label belongs to a field-type key. It also
 * holds process-wide static state and can dump every setting to a log file.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.OauthWebActivity;
import com.fenvidex.phone2crm.billing.Corporate;
import com.fenvidex.phone2crm.billing.Subscriptions;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends ContextWrapper so that getString, getSharedPreferences, getResources and startActivity
 * all resolve against the wrapped context passed to the constructor.
 */
public class Prefs extends ContextWrapper {
    private static final String LOG_TAG = "Prefs";

    /**
     * Holds the first instance ever constructed and is never replaced after that; it stays null
     * until some Prefs is built.
     */
    private static Prefs prefsPtr;
    /**
     * Maps a long id to an int; getDataFromMap reads it and falls back to 1 for ids that are not
     * present.
     */
    public static HashMap<Long, Integer> mapInfoWithAndroid = new HashMap<>();

    public static ArrayList<String> mainPersonList = new ArrayList<>();
    public static long mainCallHistoryID = -1;
    public static int shPrefInt = 0;

    /**
     * Status codes; getStatusSubscr only ever returns SUBSCR_YES or SUBSCR_NO, never SUBSCR_UNKN.
     */
    public static int SUBSCR_UNKN = -1;
    public static int SUBSCR_NO = 0;
    public static int SUBSCR_YES = 1;

    private boolean mIsSubscribed = false;

    private boolean isAuth = false;
    /**
     * The same context that was passed to super; the instance methods that use it reach the same
     * preference files as those that go through this.
     */
    private Context context = null;
    private boolean isDynamicsGP = false;

    /**
     * Only the first instance is kept in prefsPtr; later instances work on their own context, but
     * getPrefsPtr keeps returning the first one.
     */
    public Prefs(Context c) {
        super(c);
        context = c;
        if (prefsPtr == null) {
            Log.d(LOG_TAG, "Init prefsPtr == null", 5);
            prefsPtr = this;
        }
    }

    public static Prefs getPrefsPtr() {
        return prefsPtr;
    }

    /**
     * Returns "" when the key is absent; as with any SharedPreferences getter, a value of another
     * type under the key throws ClassCastException.
     */
    public static String getStringPrefsByKey(Context con, String key) {
        SharedPreferences settings = con.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    public static int getIntPrefsByKey(Context con, String key, int defpar) {
        SharedPreferences settings = con.getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        return settings.getInt(key, defpar);
    }

    public static boolean getBoolPrefsByKey(Context con, String key, boolean defpar) {
        SharedPreferences settings = con.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return settings.getBoolean(key, defpar);
    }

    /**
     * commit writes synchronously and blocks until the write is finished; its success flag is
     * ignored here and in the other static savers.
     */
    public static void saveIntPrefsByKey(Context con, String key, int val) {
        SharedPreferences.Editor settings = con.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        settings.putInt(key, val);
        settings.commit();
    }
    public static void savePrefsByKey(Context con, String key, long val) {
        SharedPreferences.Editor settings = con.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        settings.putLong(key, val);
        settings.commit();
    }
    public static void saveBoolPrefsByKey(Context con, String key, boolean val) {
        SharedPreferences.Editor settings = con.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        settings.putBoolean(key, val);
        settings.commit();
    }
    public static void saveStringPrefsByKey(Context con, String key, String val) {
        SharedPreferences.Editor settings = con.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        settings.putString(key, val);
        settings.commit();
        // Writes to "TypeCRM" are additionally logged, so changes to the chosen CRM type show up
        // in the logs.
        if ("TypeCRM".equals(key))
            Log.he(LOG_TAG, "ALARM static data: " + val);
    }

    /**
     * Any exception is caught and only logged, so a caller never learns that the removal failed.
     */
    public static void deletePrefsByKey(Context con, String key) {
        try {
            SharedPreferences.Editor settings = con.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
            settings.remove(key);
            settings.commit();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "deletePrefsByKey E: " + ex.getMessage());
        }
    }


    public void setSaveFolder(boolean val) {
        savePrefsByKey(getString(R.string.savefolder), val);
    }

    /**
     * Defaults to true when never set, so folder saving is on until it is switched off.
     */
    public boolean getSaveFolder() {
        SharedPreferences sp = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return sp.getBoolean(getString(R.string.savefolder), true);
    }

    public void setDeleteAfterUpload(boolean val) {
        savePrefsByKey(getString(R.string.deleteafterupload), val);
    }

    /**
     * Also defaults to true, so uploaded files are deleted unless the user turns this off.
     */
    public boolean getDeleteAfterUpload() {
        SharedPreferences sp = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return sp.getBoolean(getString(R.string.deleteafterupload), true);
    }

    /**
     * Values outside 0..3 are not stored, but commit still runs, so the old rule stays:
     * saveRules(5) leaves the previous value in place. A null argument throws on unboxing.
     * getRuleStr maps 0..3 to names.
     */
    public void saveRules(Integer pr) {
        SharedPreferences.Editor ped = this.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (pr >= 0 && pr <= 3)
            ped.putInt("rule", pr);
        ped.commit();
    }

    /**
     * Only 0, 1 or 2 are stored; anything else leaves the previous accountKey unchanged.
     */
    public void saveAccountRules(Integer accKey) {
        SharedPreferences.Editor ped = this.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (accKey >= 0 && accKey <= 2)
            ped.putInt("accountKey", accKey);
        ped.commit();
    }

    public void saveRateRules(boolean pr) {
        SharedPreferences.Editor ped = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        ped.putBoolean("rateLater", pr);
        ped.commit();
    }

    /**
     * Writes the same key as saveRateRules but into the separate file "GlobalRule", so the two
     * values are independent of each other.
     */
    public void saveGlobalRules(boolean pr) {
        SharedPreferences.Editor ped = getSharedPreferences("GlobalRule", MODE_PRIVATE).edit();
        ped.putBoolean("rateLater", pr);
        ped.commit();
    }

    public void saveSaveToPhone(boolean save) {
        SharedPreferences.Editor ped = this.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        ped.putBoolean("saveToPhone", save);
        ped.commit();
    }


    /**
     * Returns deflong when the key is absent; a value stored under the key as int or string would
     * throw instead.
     */
    public long getLongPrefsByKey(String key, long deflong) {
        SharedPreferences sp = context.getSharedPreferences("Prefs", MODE_PRIVATE);

        return sp.getLong(key, deflong);
    }

    /**
     * Corporate plan: if no new day has passed since "lastSaveDate", the user counts as
     * subscribed. Otherwise both stored strings must be non-empty. A Corporate check is then
     * started and YES is returned at once, without waiting for its result. Personal plan: see the
     * comments below. With neither plan allowed, the answer is NO.
     */
    public int getStatusSubscr() {
        if (Utils.isAllowUseCorporatePlan()) {
            if (!Utils.isNextDay(context, "lastSaveDate")) {
                Log.he(LOG_TAG, "gss today");
                return SUBSCR_YES;
            }
            String ck = getStringPrefsByKey(this, "ckct");

            String pr = getStringPrefsByKey(this, "prefsuseremail");
            if (!TextUtils.isEmpty(ck) && !TextUtils.isEmpty(pr)) {
                new Corporate(this).checkCorporateKey(ck, pr);
                Log.he(LOG_TAG, "gss start ch ck");
                return SUBSCR_YES;
            } else {
                return SUBSCR_NO;
            }
        } else if (Utils.isAllowUsePersonalPlan()) {
        /*already checked today: don't check again*/

            if (getPrefsPtr().getPrefsIntByKey("lstchkperssbs") == Utils.getTodayYYYYMMDD()) {
                Log.he(LOG_TAG, "gss start today sc");
                return SUBSCR_YES;
            } else {
                Log.he(LOG_TAG, "gss start ch sc");
                // The check is only started here; YES is returned either way, and any change in
                // status has to come from what Subscriptions does afterwards.
                new Subscriptions(this).checkSubscription();
                return SUBSCR_YES;
            }

        } else {
            Log.he(LOG_TAG, "gss without sc");
            return SUBSCR_NO;
        }
    }

    /**
     * Does nothing in debug mode. With a null tracker it returns after logging and before building
     * an event. The event's category is taken from the intro_crm_name string resource, not from
     * the category argument.
     */
    public void sendStatistic(Tracker tracker, String category, String action, String label, long val) {
        if (CrmData.isDebugMode()) return;
        Log.d(LOG_TAG, "sendStatistic: tracker = " + (tracker != null ? tracker.toString() : "null") + " category - " + category + "; action - " + action + "; label - " + label + "; val - " + val, 5);
        String intro_statistic_crm_name = getResources().getString(R.string.intro_crm_name);
        if (tracker == null) return;
        try {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory(intro_statistic_crm_name)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(val);

            tracker.send(event.build());
        } catch (Exception Ex) {
            Log.e(LOG_TAG, "sendStatistic  E: " + Ex.getMessage());
        }
    }


    /**
     * Turns a field-type key into its localized label. Empty or null input gives "", and
     * "token_url" also gives "". An unknown key comes back with "!!!!!" appended, e.g. "fax"
     * becomes "fax!!!!!", so a missing label stands out on screen.
     */
    public String getNameFieldWithType(String txt) {
        if (TextUtils.isEmpty(txt)) return "";
        String nm = "";
        switch (txt) {
            case "email":
                nm = getString(R.string.prompt_email);
                break;
            case "token_url":
                break;
            case "url":
                nm = getString(R.string.prompt_url);
                break;
            case "password":
                nm = getString(R.string.prompt_password);
                break;
            case "account_name":
                nm = getString(R.string.account_name);
                break;
            case "title":
                nm = getString(R.string.title);
                break;
            case "first_name":
                nm = getString(R.string.first_name);
                break;
            case "middle_name":
                nm = getString(R.string.middle_name);
                break;
            case "last_name":
                nm = getString(R.string.last_name);
                break;
            case "description":
                nm = getString(R.string.description);
                break;
            case "phone":
                nm = getString(R.string.phone);
                break;
            case "account":
                nm = getString(R.string.account);
                break;
            case "organization":
                nm = getString(R.string.organization);
                break;
            case "customer":
                nm = getString(R.string.customer);
                break;
            case "login":
                nm = getString(R.string.login);
                break;
            case "api_token":
                nm = getString(R.string.api_token);
                break;
            case "service_name":
                nm = getString(R.string.service_name);
                break;
            case "service_key":
                nm = getString(R.string.service_key);
                break;
            case "secret_key":
                nm = getString(R.string.prompt_secret_key);
                break;
            case "api_key":
                nm = getString(R.string.api_key);
                break;
            case "contact":
                nm = getString(R.string.contact);
                break;
            case "webhook_url":
                nm = getString(R.string.webhook_url);
                break;
            case "company":
                nm = getString(R.string.company);
                break;
            case "company_name":
                nm = getString(R.string.company_name);
                break;
            case "person":
                nm = getString(R.string.person);
                break;
            case "crm_domain":
                nm = getString(R.string.crm_domain);
                break;
            case "access_key":
                nm = getString(R.string.access_key);
                break;
            case "meeting":
                nm = getString(R.string.meeting);
                break;
            case "people":
                nm = getString(R.string.people);
                break;
            case "service_password":
                nm = getString(R.string.service_password);
                break;
            case "name":
                nm = getString(R.string.name);
                break;
            case "user_name":
                nm = getString(R.string.user_name);
                break;
            // The case label is written with Unicode escapes and matches only a key with exactly
            // those characters; retyping it with look-alike letters would send that key to the
            // default branch.
            case "password_or_a\u0441\u0441token":
                nm = getString(R.string.password_or_aссtoken);
                break;
            case "database_name":
                // The only label here given as fixed English text rather than a string resource,
                // so it is not translated.
                nm = "Database Name";
                break;
            case "contact_name":
                nm = getString(R.string.contact_Name);
                break;

            case "call_log":
                nm = getString(R.string.call_log);
                break;

            case "call":
                nm = getString(R.string.call);
                break;
            case "lead":
                nm = getString(R.string.lead);
                break;
            case "task":
                nm = getString(R.string.task);
                break;
            case "event":
                nm = getString(R.string.event);
                break;
            default:
                nm = txt + "!!!!!";
                break;
        }

        return nm;
    }

    /**
     * A missing key gives -1, which callers such as getStatusSubscr and getRuleStr treat as "not
     * set".
     */
    public int getPrefsIntByKey(String key) {
        SharedPreferences sp = this.getSharedPreferences("Prefs", MODE_PRIVATE);
        return sp.getInt(key, -1);
    }

    public boolean getPrefsBoolByKey(String key, boolean defValue) {
        SharedPreferences sp = this.getSharedPreferences("Prefs", MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public String getPrefsByKey(String key) {
        SharedPreferences sp = this.getSharedPreferences("Prefs", MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public boolean isRecordCall() {
        // Recording is off by default, while isRecordCallToAmazon below defaults to on.
        return getPrefsBoolByKey(getString(R.string.savecall), false);
    }

    public void setRecordCall(boolean val) {
            savePrefsByKey(getString(R.string.savecall), val);
      }

       public boolean isRecordCallToAmazon() {
        return getPrefsBoolByKey(getString(R.string.savetoamazon), true);
    }

    public void setRecordCallToAmazon(boolean val) {
        savePrefsByKey(getString(R.string.savetoamazon), val);
    }

    public boolean getFtp() {
        return getPrefsBoolByKey(getString(R.string.savetoftp), false);
    }



    public void setFtp(boolean val) {
        savePrefsByKey(getString(R.string.savetoftp), val);
      }

    public String getFtpIp() {
        return getPrefsByKey(getString(R.string.ftpip));
    }

    /**
     * Uses a literal key instead of a string resource, and defaults to off in
     * getUnsavedRecordsCheck.
     */
    public void setUnsavedRecordsCheck(boolean isOn) {
        savePrefsByKey("check_for_unsaved", isOn);
    }

    public boolean getUnsavedRecordsCheck() {
        return getPrefsBoolByKey("check_for_unsaved", false);
    }

    /**
     * Returns "" when no account is stored; getVoiceCloud relies on that to rule out Google Drive.
     */
    public String getGoogleDriveAccount(){
        return getPrefsByKey("accountName");
    }


    public void setFtpIp(String val) {
        savePrefsByKey(getString(R.string.ftpip), val);
    }

    public String getFtpPort() {
        return getPrefsByKey(getString(R.string.ftpport));
    }

    public void setFtpPort(String val) {
        savePrefsByKey(getString(R.string.ftpport), val);
    }

    public String getFtpLogin() {
        return getPrefsByKey(getString(R.string.ftplogin));
    }

    public void setFtpLogin(String val) {
        savePrefsByKey(getString(R.string.ftplogin), val);
    }

    public String getFtpPassword() {
        return getPrefsByKey(getString(R.string.ftppassword));
    }

    public void setFtpPassword(String val) {
        savePrefsByKey(getString(R.string.ftppassword), val);
    }

    public String getFtpFolder() {
        return getPrefsByKey(getString(R.string.ftpfolder));
    }

    public void setFtpFolder(String val) {
        savePrefsByKey(getString(R.string.ftpfolder), val);
    }

    /**
     * Attaching to the CRM wins over FTP (chosen through setVoiceCloud), FTP over Google Drive.
     * "" means none applies.
     */
    public String getVoiceCloud() {
        if(isFileAttachIntoCRM()) return "crm";
        if("ftp".equals(getPrefsByKey(getString(R.string.voice_cloud)))) return "ftp";
        // Any stored voice_cloud value other than "ftp" falls through to here, so Google Drive is
        // reported only when an account name exists; otherwise the result is "".
        if(TextUtils.isEmpty(getGoogleDriveAccount())) return "";
        return "googledrive";
    }

    public void setVoiceCloud(String cloud) {
        savePrefsByKey(getString(R.string.voice_cloud), cloud);
    }


    /**
     * The overload is picked by the static type of val; reading a key back with a getter of a
     * different type throws ClassCastException.
     */
    public void savePrefsByKey(String key, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public void savePrefsByKey(String key, long val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        editor.putLong(key, val);
        editor.commit();
    }

    public void savePrefsByKey(String key, String val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.commit();
        // Mirrors the static saveStringPrefsByKey, logging changes to "TypeCRM".
        if ("TypeCRM".equals(key))
            Log.he(LOG_TAG, "ALARM data: " + val);
    }

    public void savePrefsByKey(String key, boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    /**
     * Writes each entry of "Prefs" as a "key: value" line to shP_<idx>.log inside the app's
     * external files directory plus Log.STORAGE_PATH; idx 3 gives shP_3.log. FileWriter opens
     * without append, so an earlier dump with the same idx is overwritten.
     */
    public void copyShPrefsToLog(int idx) {
        SharedPreferences sharedPref = context.getSharedPreferences("Prefs", MODE_PRIVATE);
        File logsPath = new File(context.getApplicationContext().getExternalFilesDir(null).getPath() + Log.STORAGE_PATH);
        String fname = String.format("shP_%d.log", idx);
        File log = new File(logsPath, fname);

        Log.he(LOG_TAG, "copyShPrefsToLog :" + log.getAbsolutePath());

        FileWriter logWriter = null;
        PrintWriter out = null;
        try {
            logWriter = new FileWriter(log);
            out = new PrintWriter(logWriter);
            Map<String, ?> mp = sharedPref.getAll();
            String txt;
            for (Map.Entry<String, ?> item : mp.entrySet()) {
                // Values are printed with toString, so string sets appear in their collection
                // form.
                txt = item.getKey() + ": " + item.getValue().toString();
                out.println(txt);
            }

            out.close();
            logWriter.close();

        } catch (Exception ex) {
            Log.e(LOG_TAG, "copyShPrefsToLog E:" + ex.getMessage());
        }


    }

    /**
     * Returns true only for the ten CRM names listed below. Matching is exact and case-sensitive,
     * and an empty name gives false.
     */
    public boolean isFileAttachIntoCRM() {

        String nameofCRM = GetJson.getCrmName(context, "");
        if (TextUtils.isEmpty(nameofCRM)) return false;
        switch (nameofCRM) {
            case "bitrix24":
            case "hubspot":
            case "megaplan":
            case "sugarcrm":
            case "dynamics":
            case "suitecrm":
            case "salesforce":
            case "zoho":
            case "insightly":
            case "bpm":
                return true;
            default:
                return false;
        }
    }


    /**
     * Reads the single global "rule" key whatever name is passed, so every CRM shares one rule;
     * the result is -1 when unset.
     */
    public int getRule(String nameofCRM) {
        return getPrefsIntByKey("rule");
    }


    /**
     * Like getRule, this reads one global key for every CRM and returns -1 when the key was never
     * saved.
     */
    public int getAccount(String nameofCRM) {
        return getPrefsIntByKey("accountKey"); }



    public int getCrmSaveRule() {
        return 1;
    }

    public String getEmailLog() {
        return "support@company.example";
    }

    /**
     * Returns true only when CRM login data is already present; every other path returns false,
     * sometimes after starting a screen. The checks run in order: no CRM chosen yet, main activity
     * not running, OAuth-capable CRMs, the Outlook entry, and then everything else. The caller
     * must retry after the started screen completes.
     */
    public boolean isAuthAndRequestIfNeed() {
        if (CrmData.isLogged()) return true;

        String nmCRM = GetJson.getCrmName(context, "");
        Log.e(LOG_TAG, "isAuthAndReq dont logged " + nmCRM);
        // "choosecrm" means no CRM has been picked yet, so the user is prompted to choose one
        // instead of being sent to a login screen.
        if (TextUtils.equals(nmCRM, "choosecrm")) {
            Toast.makeText(this, getResources().getString(R.string.choose_crm), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Without the main activity running, no screen is opened; the explanatory toast is shown
        // only in debug mode.
        if (!MainActivity.isMainActivityLaunched()) {
            if (Utils.isDebugMode(Phone2CrmApplication.getAppContext()))
                Toast.makeText(this, getResources().getString(R.string.msg_set_connection), Toast.LENGTH_SHORT).show();
            return false;
        }




        if (TextUtils.equals(nmCRM, "nimble") || TextUtils.equals(nmCRM, "infusionsoft") ||
                TextUtils.equals(nmCRM, "pipedrive") || TextUtils.equals(nmCRM, "hubspot") || TextUtils.equals(nmCRM, "capsule") || TextUtils.equals(nmCRM, "amo") || TextUtils.equals(nmCRM, "zoho")) {
            String authType = CrmData.getAccountParam("", "auth_type", "");
            // OAuth is started only when the account's auth_type is "oauth" in any letter case;
            // otherwise nothing is opened and false is returned.
            if ("oauth".equalsIgnoreCase(authType)) {
                Log.e(LOG_TAG, "isAuthAndReq try start OAUTH ");
                Intent intent = new Intent(context, OauthWebActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // ContextWrapper rather than from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            } else {
                Log.e(LOG_TAG, "isAuthAndReq simply false");
            }
            return false;

        } else if (TextUtils.equals(nmCRM, "Outlook CRM")) {
            String authType = CrmData.getAccountParam("", "auth_type", "");
            if ("oauth".equalsIgnoreCase(authType)) {

                Intent intent;
                try {
                    // The class is looked up at runtime by name; if it is absent, the error is
                    // logged and false is returned without starting anything.
                    Class clazz = Class.forName("entity.OutlookAuthActivity");
                    intent = new Intent(context, clazz);
                } catch (ClassNotFoundException cls) {
                    Log.e(LOG_TAG, "entity.OutlookAuthActivity not found; " + cls.getMessage());
                    return false;
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);

            }
            return false;
        } else {
            {
                // All other CRMs go to LoginActivity, except "dynamics", which gets no screen from
                // here.
                if (!TextUtils.equals(nmCRM, "dynamics")) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }


        return false;
    }

    /**
     * Returns the value stored for id, or 1 if the map is empty or has no such key. If the
     * matching entry holds null, the unboxing throws, the exception is caught and 1 is returned.
     */
    public int getDataFromMap(long id) {
        int val = 1;
        try {
            if (Prefs.mapInfoWithAndroid.size() == 0) return 1;
            Iterator<Long> it = Prefs.mapInfoWithAndroid.keySet().iterator();
            long key;
            while (it.hasNext()) {
                key = it.next();
                if (key == id) val = Prefs.mapInfoWithAndroid.get(key);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getDataFromMap E: " + ex.getMessage());
        }
        return val;

    }


    // Stores the end of today as the check time together with the given subscription info.
    public void saveSubscriptionExists(String pureSubscriptionInfo) {
        SharedPreferences.Editor editor = this.getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        // Sets today's local time to 23:59:00; the milliseconds of the current moment are kept, so
        // the stored value falls within the last minute of the day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, 23);
        long millis = c.getTimeInMillis();
        editor.putString("subscription", String.valueOf(millis));
        editor.putString("subs_to", pureSubscriptionInfo);
        // Unlike the other savers, apply writes to disk in the background and returns right away;
        // the in-memory values are visible at once.
        editor.apply();
    }

    public String getSubScriptionExists() {
        SharedPreferences sp = this.getSharedPreferences("Prefs", MODE_PRIVATE);
        // "not checked" is returned when saveSubscriptionExists has never run.
        return sp.getString("subscription", "not checked");
    }

    /**
     * Gives the stored subscription info only when needGetSubscription is false, and otherwise the
     * same "not checked" marker.
     */
    public String getSubscriptionExpires() {
        if (needGetSubscription() == false) {
            SharedPreferences sp = this.getSharedPreferences("Prefs", MODE_PRIVATE);
            return sp.getString("subs_to", "not checked");
        } else return "not checked";
    }

    /**
     * The two-hour comparison against lastRefreshSets only affects logging. The result comes
     * solely from "buySubscription", which defaults to true, so with the key unset this returns
     * true.
     */
    public boolean needGetSubscription() {
        long now = System.currentTimeMillis();
        long last = Prefs.getPrefsPtr().getLongPrefsByKey("lastRefreshSets", 0);
        if ((now - last) < 7200000L) {
            Log.hd(LOG_TAG, "needGetSubscription refreshSet; less 2 hours!");
        }


        boolean allowUnexpectedUse = getPrefsPtr().getPrefsBoolByKey("buySubscription", true);
        Log.hd(LOG_TAG, "needGetSubscription allowUnexpectedUse");
        if (allowUnexpectedUse) return true;
        String si = getSubScriptionExists();
        Log.hd(LOG_TAG, "needGetSubscription expires: " + si);
        return false;
    }

    /**
     * Kept only in memory for this instance; it is not persisted and starts as false for every new
     * Prefs.
     */
    public boolean isDynamicsGP() {
        return isDynamicsGP;
    }

    public void setDynamicsGP(boolean dynamicsGP) {
        if(isDynamicsGP() != dynamicsGP){
            isDynamicsGP = dynamicsGP;
        }
    }

    /**
     * Uses its own file "MyPrefsFile". Returns true on the first call, storing false at the same
     * time so that every later call returns false until app data is cleared.
     */
    public boolean checkFirstAction(){
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean ranBefore = prefs.getBoolean("my_first_time", true);
        if (ranBefore) {
            Log.d("Comments", "First time");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("my_first_time", false);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Maps the stored rule to a name: 0 gives ALWAYS, 1 ASK, 2 DONT and 3 AUTO, matching the range
     * saveRules accepts; an unset rule (-1) gives "UNKN".
     */
    public String getRuleStr() {
        int rl = getPrefsIntByKey("rule");
        String strRule;
        switch (rl) {
            case 0:
                strRule = "ALWAYS";
                break;
            case 1:
                strRule = "ASK";
                break;
            case 2:
                strRule = "DONT";
                break;
            case 3:
                strRule = "AUTO";
                break;
            default:
                strRule = "UNKN";
        }
        return strRule;
    }

}
