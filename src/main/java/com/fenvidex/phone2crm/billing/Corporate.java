/*
 * Checks a corporate key or requests a trial key from a server off the UI thread, then turns the
 * reply into stored preferences and a result for the IBillingResult listener. checkCorporateKey
 * and generateTrialKey each start an AsyncKeyTasks, and its asyncType decides which Utils call
 * runs in doInBackground and which handler runs in onPostExecute. For a key check, the JSON in
 * res[1] goes through getSuccess and getExpiredData, which update prefs such as "ckct",
 * "expiredcorpdate", "allowUnexpectedUseCorpKey" and "buySubscription" and either apply or clear
 * CorporateSets. Every reported outcome goes through onEndConnection, which does nothing when the
 * listener is null, as it is after the one-argument constructor.
 */
package com.fenvidex.phone2crm.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.CorporateSets;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.LogUsers;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * CheckCorporateKeyActive<br>
 * GenerateDemoKeyActive<br>
 */
public class Corporate implements ICorporate {
    /**
     * TAG is also passed to Utils.generateTrialKey as an argument, not only used in log lines.
     */
    private final String TAG = "Corporate";
    //constant for method
    public static final String CHECK_CORP_KEY_ASYNC = "check_corp_key_async";
    public static final String GENERATE_DEMO_KEY_ASYNC = "generate_demo_key_async";

    /**
     * Sent as the type argument of Utils.generateTrialKey.
     */
    private final String TYPE = "corporate";

    private final Context context;
    /**
     * Left null by the one-argument constructor, in which case onEndConnection drops every result.
     */
    private IBillingResult iBillingResult;

    public Corporate(Context context) {
        this.context = context;
    }

    public Corporate(Context context, IBillingResult iBillingResult) {
        this.context = context;
        this.iBillingResult = iBillingResult;
    }

    @Override
    public void checkCorporateKey(String corp_key, String email) {
        // Returns at once; the outcome arrives later through onEndConnection, called from
        // onPostExecute on the main thread.
        new AsyncKeyTasks(CHECK_CORP_KEY_ASYNC, corp_key, email).execute();
    }

    @Override
    public void generateTrialKey(String email, int countDay, String FirstName, String LastName, String Phone, String KnowAbout) {
        // The trial request takes the same asynchronous path, and a negative countDay is replaced
        // by 30 in onPreExecute.
        new AsyncKeyTasks(GENERATE_DEMO_KEY_ASYNC, email, countDay, FirstName, LastName, Phone, KnowAbout).execute();
    }

    //AsyncTask to check a corporate key or to generate a trial key
    class AsyncKeyTasks extends AsyncTask<Void, Void, Void> {
        /**
         * asyncType picks the branch in every lifecycle method; a value other than the two
         * constants leaves res null, so onPostExecute takes the expiry-check path.
         */
        private String asyncType = null;
        private String corpkey = null;
        private String expDate = null;
        /**
         * Filled by doInBackground and read by onPostExecute; null counts as a failed request, and
         * the handlers read the reply body from index 1.
         */
        private String[] res;
        private String FN;
        private String LN;
        private String Phone;
        private String KnowAbout;
        /**
         * Only the trial constructor sets it; the key-check constructor leaves it at 0.
         */
        private int countDay = 0;
        private final String email;

        public AsyncKeyTasks(String asyncType, String corpkey, String email) {
            super();
            this.asyncType = asyncType;
            this.corpkey = corpkey;
            this.email = email;
        }

        public AsyncKeyTasks(String asyncType, String email, int countDay, String FirstName, String LastName, String Phone, String KnowAbout) {
            super();
            this.asyncType = asyncType;
            this.email = email;
            this.countDay = countDay;
            this.FN = FirstName;
            this.LN = LastName;
            this.Phone = Phone;
            this.KnowAbout = KnowAbout;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            switch (asyncType) {
                case CHECK_CORP_KEY_ASYNC:
                    break;
                case GENERATE_DEMO_KEY_ASYNC:
                    // For example, countDay -5 becomes 30 and expDate "30", while 0 is kept and
                    // gives "0".
                    if (countDay < 0)
                        countDay = 30;
                    // The day count travels as text because Utils.generateTrialKey takes expDate
                    // as a string.
                    expDate = Integer.toString(countDay);
                    break;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            switch (asyncType) {
                case CHECK_CORP_KEY_ASYNC:
                    // Runs on a worker thread, so the blocking request does not stall the UI; its
                    // result is read only in onPostExecute.
                    res = Utils.checkCorpKey(context, corpkey, email);
                    break;
                case GENERATE_DEMO_KEY_ASYNC:
                    res = Utils.generateTrialKey(context, TAG, email, expDate, TYPE, FN, LN, Phone, KnowAbout);
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With no reply, the key is switched off only when the stored expiry date has passed;
            // a missing date, or one of today or later, keeps the current state. A failed trial
            // request also reaches this branch.
            if (res == null) {
                if (!isExpiredCorpKeyDateOverToday()) {
                    payDeactivate();
                }
            } else {
                switch (asyncType) {
                    case CHECK_CORP_KEY_ASYNC:
                        getSuccess(res, corpkey, email);
                        break;
                    case GENERATE_DEMO_KEY_ASYNC:
                        getTrialKey(res);
                        break;
                }
            }
        }

        /**
         * проверяет, не вышла ли сохраненная дата окончания корпоративного ключа.
         * Если вышла, возвращает false (тогда вызывающий делает 'Deactivate')
         */
        private boolean isExpiredCorpKeyDateOverToday() {
            // Starts as true, so an empty pref or any exception counts as not expired and never
            // causes deactivation.
            boolean result = true;
            try {
                String expDate = Prefs.getStringPrefsByKey(Phone2CrmApplication.getAppContext(), "expiredcorpdate");
                Log.hd(TAG, "isExpiredCorpKeyDateOverToday: " + expDate);
                if (!TextUtils.isEmpty(expDate)) {
                    // get Today date, format it like in Api service
                    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    // Both strings use the yyyy-MM-dd form, so string order matches date order; a
                    // stored date one day before today compares below zero and yields false.
                    int i = expDate.compareTo(today);
                    if (i < 0) // if result < 0, means expDate < today
                        result = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "isExpiredCorpKeyDateOverToday E: " + e.getMessage());
            }
            return result;
        }
    }

    //deactivates the corporate key (resets the related prefs)
    public void payDeactivate() {

        try {
            Log.hd(TAG, "payCorpDeactivate");
            // Clears the stored key, withdraws corporate use and sets buySubscription, so the app
            // again treats the user as needing to buy.
            Prefs.getPrefsPtr().savePrefsByKey("ckct", null);
            Prefs.getPrefsPtr().savePrefsByKey("allowUnexpectedUseCorpKey", false);
            Prefs.getPrefsPtr().savePrefsByKey("buySubscription", true);

            Utils.fbAnalytics(null, "Key_Deactivate", "", "", "", 1);

            // The listener receives the R.string.text_for_corp text instead of a date, under the
            // key-check block.
            onEndConnection(CHECK_CORP_KEY_ASYNC, context.getResources().getString(R.string.text_for_corp));
        } catch (Exception e) {
            Log.e(TAG, "payCorpDeactivate E: " + e.getMessage());
        }
    }

    private void getSuccess(String[] res, String corpkey, String email) {

        // An empty reply body is only recorded in analytics, and the listener is not called.
        if (TextUtils.isEmpty(res[1])) {
            Utils.fbAnalytics(null, "Corporate_Check_Key_Result", "", "", "null", 1);
            return;
        }

        try {
            JSONObject jo = new JSONObject(res[1]);
            // getBoolean throws if "success" is missing or not a boolean; the catch logs this, and
            // the listener is not called.
            boolean success = jo.getBoolean("success");
            Prefs.getPrefsPtr().savePrefsByKey("allowUnexpectedUseCorpKey", success);

            Utils.fbAnalytics(null, "Corporate_Check_Key_Result", "", "", "" + success, 1);

            // getExpiredData parses the same JSON again. Besides returning the date, it changes
            // prefs, may show a toast and applies or clears corporate config, so it runs whether
            // success is true or false.
            String exp = getExpiredData(res[1]);
            String expO = Prefs.getStringPrefsByKey(Phone2CrmApplication.getAppContext(), "expiredcorpdate");
            if (success) {
                String ckctOld = Prefs.getStringPrefsByKey(Phone2CrmApplication.getAppContext(), "ckct");
                // The key is saved only when it differs from the stored one, so a repeated check
                // with the same key does not rewrite it.
                if (TextUtils.isEmpty(ckctOld) || !corpkey.equals(ckctOld))
                    Prefs.saveStringPrefsByKey(Phone2CrmApplication.getAppContext(), "ckct", corpkey);

                logUserData(corpkey, email);

                // TextUtils.equals accepts nulls, so a null exp set against a stored date counts
                // as a change and is saved.
                if (!TextUtils.equals(expO, exp)) {
                    Log.d(TAG, String.format("new expDate(%s)<>oldDate(%s)", exp, expO));
                    Prefs.saveStringPrefsByKey(Phone2CrmApplication.getAppContext(), "expiredcorpdate", exp);
                }
            }
            // Reached on both outcomes; exp is null unless the reply had msg "key_active" with a
            // non-null "expired" field.
            onEndConnection(CHECK_CORP_KEY_ASYNC, exp);

        } catch (Exception e) {
            Log.e(TAG, "getSuccess E: " + e.getMessage());
            Utils.fbAnalytics(null, "Corporate_Check_Key_Result", "", "", e.getMessage(), 1);
        }
    }

    //отправляет данные юзера
    private void logUserData(String korp_key, String email) {
        // The user's stored unique key and CRM type are sent together with the checked email and
        // key; LogUsers is started with execute().
        String useruniquekey = Prefs.getStringPrefsByKey(context, "useruniquekey");
        String typeCrm = new Prefs(context).getPrefsByKey("TypeCRM");//type of CRM
        new LogUsers(context, email, useruniquekey, korp_key, typeCrm, Utils.getAppInfo()).execute();
    }

    //обрабатывает ответ API и возвращает дату окончания действия корп.ключа,
    // если она есть, иначе null.
    private String getExpiredData(String string) {

        if (TextUtils.isEmpty(string)) return null;

        try {
            JSONObject jo = new JSONObject(string);
            // A null or missing "success" returns null early, without changing prefs or showing a
            // toast.
            if (jo.isNull("success"))
                return null;

            // throws if "success" is not a boolean
            jo.getBoolean("success");

            // A null "msg" likewise returns null with no pref changes.
            if (jo.isNull("msg"))
                return null;

            String msg = jo.getString("msg");
            // getMessageKey turns any unknown msg into "key_not_found", so the switch below always
            // hits one of its cases.
            String expstr = getMessageKey(msg);

            String expirationDate = null;
            switch (expstr) {
                case "key_active":
                    // Corporate settings are applied or cleared only when the key is active.
                    setCorporateConfig(jo);
                    //выдаем сообщение о том что ключ подшит
                    if (Prefs.getPrefsPtr().getPrefsBoolByKey("buySubscription", false))
                        Toast.makeText(context, context.getResources().getString(R.string.corp_key_activated), Toast.LENGTH_SHORT).show();

                    Prefs.getPrefsPtr().savePrefsByKey("lastSaveDate", Utils.getTodayYYYYMMDD());

                    Prefs.getPrefsPtr().savePrefsByKey("buySubscription", false);
                    // get expdate
                    if (!jo.isNull("expired"))
                        return jo.getString("expired");
                    else
                        break;
                case "key_blocked":
                    expirationDate = context.getResources().getString(R.string.status_blocked);//"ключ заблокирован"
                    break;
                case "key_expired":
                    expirationDate = context.getResources().getString(R.string.status_expired);//"срок действия ключа истек"
                    break;
                case "error_code":
                case "key_not_found":
                    expirationDate = context.getResources().getString(R.string.code_key_not_found);//"ключ не найден"
                    break;
            }

            //ошибка получения date
            Prefs.getPrefsPtr().savePrefsByKey("buySubscription", true);
            Prefs.getPrefsPtr().savePrefsByKey("allowUnexpectedUseCorpKey", false);

            //print message
            if (!TextUtils.isEmpty(expirationDate) && !TextUtils.equals(expstr, "key_active"))
                Toast.makeText(context, expirationDate, Toast.LENGTH_LONG).show();

            return null;

        } catch (Exception e) {
            Log.e(TAG, "getExpiredData: " + e.getMessage());
            return null;
        }
    }

    /**
     * Applies the "configuration" JSON string to CorporateSets; a missing, empty or unparsable
     * value clears corporate settings instead.
     */
    private void setCorporateConfig(JSONObject jo) {
        try {
            if (jo.has("configuration")) {
                String conf = jo.getString("configuration");

                if (TextUtils.isEmpty(conf)) {
                    // Throwing sends the empty case to the catch, so it ends in clearSetting just
                    // like a parse error.
                    throw new Exception("Configuration is empty");
                }

                JSONObject joConfig = new JSONObject(conf);
                Log.d(TAG, "setCorporateConfig joConfig: " + joConfig.toString());
                CorporateSets.setAllSetting(joConfig);
                // Returning here is the only way to skip clearSetting.
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "setCorporateConfig E: " + e.getMessage());
        }
        CorporateSets.clearSetting();
    }

    /**
     * Maps msg onto one of five known keys; any other text, such as "key_unknown", gives
     * "key_not_found".
     */
    private String getMessageKey(String className) {
        String key = "key_not_found";
        switch (className) {
            case "key_expired":
                key = "key_expired";//"срок действия ключа истек"
                break;
            case "key_blocked":
                key = "key_blocked";//"ключ заблокирован"
                break;
            case "key_active":
                key = "key_active";
                break;
            case "key_not_found":
                key = "key_not_found";//"ключ не найден"
                break;
            case "error_code":
                key = "error_code";
                break;
        }
        return key;
    }

    private void getTrialKey(String[] res) {
        Utils.fbAnalytics(null, "Corporate_Get_Trial_Key", "", "", "", 1);
        // The raw reply text in res[1] is passed to the listener without parsing.
        onEndConnection(GENERATE_DEMO_KEY_ASYNC, res[1]);
    }

    @Override
    public void onEndConnection(String block, String response) {
        // Without a listener, the result is dropped.
        if (iBillingResult != null) {
            iBillingResult.onCorporateResult(block, response);
        }
    }
}
