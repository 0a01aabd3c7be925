/*
 * Runs background jobs for calls: it uploads a call recording to Google Drive or FTP, sends a call
 * record or a new description to the CRM, auto-saves a call by finding or creating its CRM
 * contact, and marks handled calls. onHandleWork reads the intent's action string and sends the
 * intent's extras to one handler for that action. Each handler writes its outcome into the local
 * "records" table as a status number (such as 2, 70, 80, 1 or 99) through DBManager, and most also
 * log an event through CallDetails.event. The Drive and FTP uploaders return a JSON object {code,
 * value}, which saveLink turns into a table update. Two static flags, isServiceRunning and
 * bCreateContactRunning, are shared with other code.
 */
package com.fenvidex.phone2crm.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.google.android.gms.analytics.Tracker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.model.FileList;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.FTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobIntentService hands each enqueued intent to onHandleWork on a background worker thread, one
 * at a time, so the blocking network and database calls below do not run on the UI thread.
 */
public class BackgroundServiceJobIntent extends JobIntentService {


    /**
     * Every call to enqueueWork uses this id, so all work goes to the same job queue.
     */
    static final int JOB_ID = 1001;

    /**
     * Built again on each Drive upload by sendToGDrive, using the account saved in Prefs.
     */
    GoogleAccountCredential mCredential;
    /**
     * Stays null until sendToGDrive builds it; sendFile needs it to be built first.
     */
    private com.google.api.services.drive.Drive mService = null;
    public static final String LOG_TAG = "BackgroundServiceJobIntent";
    /**
     * The Drive folder that sendToGDrive looks for by name and creates when it is not found.
     */
    public final static String nameFolder = "CallTracker";
    /**
     * Put before a Drive file id to make the link that sendFile returns and saveLink stores.
     */
    public final static String pathPart = "https://drive.google.com/open?id=";

    /**
     * The OAuth scopes passed to GoogleAccountCredential.usingOAuth2 in sendToGDrive.
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/drive.metadata"
    };

    /**
     * Keys for the intent extras. PATH holds the recording path for uploads, but holds the
     * additional-deals text for ACTION_CALL_TO_CRM.
     */
    public final static String ID = "id";
    public final static String DATA = "data";
    public final static String CRM_CALL_ID = "crmCallId";
    public final static String HIST_ID = "histId";
    public final static String PATH = "path";
    public final static String CONTACT_INFO = "contactInfo";
    /**
     * Action values compared in the switch in onHandleWork; any other action is ignored.
     */
    public final static String ACTION_GOOGLE_DRIVE = "1";
    public final static String ACTION_FTP = "2";
    public final static String ACTION_CHANGE_DESCR = "3";
    public final static String ACTION_CALL_TO_CRM = "4";
    public final static String ACTION_DATA_FILE_TO_CRM = "5";
    public final static String ACTION_START_AUTO_SAVE = "6";
    public final static String ACTION_CHANGE_STASUS_HANDLED_CALLS = "7";

    /**
     * Set to true in onCreate and to false in onDestroy, so other code can check whether an
     * instance is alive.
     */
    public static boolean isServiceRunning = false;

/**
 * Convenience method for enqueuing work in to this service.
 */
    static void enqueueWork(Context context, Intent work) {
        Log.he(LOG_TAG, "enqueueWork");

        // Passes the work to JobIntentService's static enqueueWork with this class and JOB_ID.
        enqueueWork(context, BackgroundServiceJobIntent.class, JOB_ID, work);
    }


    final String TAG = "JobIntentService";


    public BackgroundServiceJobIntent() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        isServiceRunning = true;

        Log.he(TAG, "onCreate");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceRunning = false;

        Log.he(TAG, "onDestroy");
    }

    @Override
    protected void onHandleWork(Intent intent) {


        // The trailing number passed to this project's Log helper is a level argument; its meaning
        // is set in Log, which is not defined here.
        Log.d(LOG_TAG, "onHandleWork", 5);


        // A null intent does no work.
        if (intent != null) {

            String act = intent.getAction();

            // PATH and ID are read once for every action; an intent without ID gets id -1, so no
            // row in the table matches that id.
            String path = intent.getStringExtra(PATH);
            int id = intent.getIntExtra(ID, -1);


            Log.d(LOG_TAG, String.format("onHandleWork action: %s; id: %d", act, id));
            switch (act) {

                case ACTION_GOOGLE_DRIVE: {

                    // histId links the upload to a call-history row for the CallDetails event that
                    // saveLink writes.
                    int histId = intent.getIntExtra(HIST_ID, -1);

                    JSONObject res = null;

                    //SEND to GOOGLE Drive
                    //insert to google drive

                    if (!Prefs.getPrefsPtr().getGoogleDriveAccount().isEmpty()) {
                        // The upload is tried only when a Drive account name is saved; otherwise
                        // nothing is written to the table.
                        Log.d(LOG_TAG, "GDrive account is set up", 4);
                        try {
                            res = sendToGDrive(path);
                        } catch (Exception e) {
                            // When the upload throws, code 70 is built with the exception message,
                            // or the localized unknown-error text when the message is empty, so
                            // saveLink records a failure.
                            Log.e(LOG_TAG, "onHandleWork GD E:" + e.getMessage());
                            String str = e.getMessage();
                            if (TextUtils.isEmpty(str))
                                str = getString(R.string.unknown_error);
                            try {
                                res = new JSONObject().put("code", 70).
                                        put("value", str);
                            } catch (Exception e1) {
                                Log.e(LOG_TAG, "onHandleIntent GD E1:" + e.getMessage());
                            }
                        }
                        // saveLink runs whether the upload worked or not, and it is the only step
                        // that writes the outcome to the table.
                        saveLink(res, id, path, histId);
                    } else
                        Log.d(LOG_TAG, "GDrive dont setted");

                    break;
                }


                case ACTION_CHANGE_STASUS_HANDLED_CALLS:
                    try {
                        // The refresh broadcast is sent only when DBManager reports that a status
                        // changed; any exception is ignored.
                        if (DBManager.changeStatusCall())
                            sendMsgRefreshStatus();
                    } catch (Exception ignored) {
                    }
                    break;

                case ACTION_START_AUTO_SAVE:
                    startAutoSave(intent, id);
                    break;
                case ACTION_CHANGE_DESCR:

                    updateDescription(intent.getStringExtra(DATA),
                            intent.getStringExtra(CRM_CALL_ID),
                            id, intent.getIntExtra(HIST_ID, -1));
                    break;


                case ACTION_CALL_TO_CRM: {

                    sendCallToCrm(intent);
                    break;
                }
                // The FTP path uses the same flow as Drive, but its error code is -1. saveLink's
                // switch has no case for -1, so on an exception no records row changes and only
                // the event with result -1 is logged.
                case ACTION_FTP: {
                    Log.d(LOG_TAG, "write file to FTTP", 4);
                    int histId = intent.getIntExtra(HIST_ID, -1);
                    JSONObject res = null;
                    try {
                        res = getDataFromFTP(path);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "onHandleWork FTP E:" + e.getMessage());
                        String str = e.getMessage();
                        if (TextUtils.isEmpty(str))
                            str = getString(R.string.unknown_error);
                        try {
                            res = new JSONObject().put("code", -1).
                                    put("value", str);
                        } catch (Exception e1) {
                            Log.e(LOG_TAG, "onHandleIntent FTP E1: " + e.getMessage());
                        }
                    }
                    saveLink(res, id, path, histId);
                    break;
                }
                default:
                    break;
            }

        }

    }

    /**
     * Saves the call status through Utils first, then broadcasts an update action so that any
     * registered receiver can refresh its list.
     */
    private void sendMsgRefreshStatus() {
        Utils.saveStatusCall();
        Intent refreshIntent = new Intent("com.magneticonemobileworks.talk2task.ex.adapter.update");
        sendBroadcast(refreshIntent);
    }

    /**
     * autoSaveSeekCreateContact returns the contact with a result code in cInfo.id: 0 for a found
     * or created contact, 11 when a contact creation is already in progress, 70 for other
     * failures. A null return, or code 11, exits without touching the records table.
     */
    private void startAutoSave(Intent intent, int id) {

        SQLiteDatabase db = null;

        try {
            ContactInfo cInfo = autoSaveSeekCreateContact(intent);

            if (cInfo == null)
                return;

            int res = (int) cInfo.id;


            Log.d(LOG_TAG, "startAutoSave res seek: " + res);

            Utils.fbAnalytics(null, "StartAutoSaveCall", null, null, null, 1);

            String upReq;
            switch (res) {
                case 0:
                    cInfo.id = 0;

                    // When the CRM setting does not allow empty descriptions, an empty description
                    // is replaced by the localized "save automatically" text.
                    if (!CrmData.emptyDescriptionAllow(Phone2CrmApplication.getAppContext()))
                        if (TextUtils.isEmpty(cInfo.description))
                            cInfo.description = Phone2CrmApplication.getAppContext().getString(
                                    R.string.save_automatically);

                    // Single quotes in the contact JSON are doubled so it fits inside the quoted
                    // SQL literal; for example it's becomes it''s.
                    String cInfoJ = cInfo.getJson().toString();
                    //Upd status and destination
                    upReq = String.format("update records set status=%d,destination='%s' where _id=%d;",
                            0, cInfoJ.replace("'", "''"), id);

                    // The contact is also added to the local call list, and listeners are told to
                    // refresh only when that insert reports success.
                    if (DBManager.getInstance().addCallToLocalDB(cInfo))
                        sendBroadcast(new Intent("com.magneticonemobileworks.ct.need.refresh"));

                    break;

                case 11:
                    // contact creation is already running
                    return;

                // Any other code, such as 70, sets status 80 on the row.
                default:
                    upReq = String.format("update records set status=%d where _id=%d;", 80, id);
                    break;


            }
            Log.d(LOG_TAG, "startAutoSave req: " + upReq);

            // The database is opened only after the update text is built, and it is closed in
            // finally only when opening worked.
            db = DBManager.getInstance().openDatabase();

            db.execSQL(upReq);

        } catch (Exception e) {
            Log.e(LOG_TAG, "startAutoSave E: " + e.getMessage());
        } finally {
            if (null != db)
                DBManager.getInstance().closeDatabase();

        }
    }


    /**
     * Set by createContact for the length of the CRM call. When it is set,
     * autoSaveSeekCreateContact returns code 11 and does not start a second creation.
     */
    public static boolean bCreateContactRunning = false;

    private ContactInfo autoSaveSeekCreateContact(Intent intent) {

        try {
            // Returns null when the serialized contact cannot be parsed, and startAutoSave then
            // stops.
            ContactInfo cInfo = ContactInfo.getContactInfoWithStr(intent.getStringExtra(CONTACT_INFO));
            if (cInfo == null) {
                Log.e(LOG_TAG, "autoSaveSeekCreateContact contInf null");
                return cInfo;
            }

            // Starts at 70, so each early return below reports a failure unless the code reaches
            // the success assignment at the end.
            cInfo.id = 70; // UNKNOWN NUMBER

            String phone = cInfo.number;
            if (TextUtils.isEmpty(phone)) {
                Log.e(LOG_TAG, "autoSaveSeekCreateContact phone null");
                return cInfo;
            }

            // ...seek


            String searchResult = retrieve(searchContact(phone));
            // retrieve returns "Id:Name:Phone:type" for the best match, or "" when nothing usable
            // was found.
            Log.d(LOG_TAG, "autoSaveSeekCreateContact SEA: " + searchResult);
            if (!TextUtils.isEmpty(searchResult)) {
                Log.d(LOG_TAG, "autoSaveSeekCreateContact phone: " + phone);
                // Example: "A1:Ann Lee:555:1" gives crmId "A1", name and lastName "Ann Lee", and
                // accountType 1. Index 2, the phone, is not used.
                String[] responseData = searchResult.split(":");
                cInfo.firstName = "";
                cInfo.lastName = responseData[1];
                cInfo.name = responseData[1];
                cInfo.crmId = responseData[0];
                cInfo.accountType = Integer.parseInt(responseData[3]);

                Log.hd(LOG_TAG, "autoSaveSeekCreateContact From SEA id: "
                        + responseData[0] + " name: " + responseData[1] + " accType: " + responseData[3]);
            } else {

                // With no CRM match, the contact's own name is kept as the last name; when it has
                // no name, the phone number is used as the name.
                if (TextUtils.isEmpty(cInfo.name)) {
                    cInfo.firstName = "";
                    cInfo.lastName = phone;
                    cInfo.name = phone;
                } else
                    cInfo.lastName = cInfo.name;

                if (bCreateContactRunning) {
                    Log.e(LOG_TAG, "autoSaveSeekCreateContact create Contact proc deny");
                    cInfo.id = 11;
                    return cInfo;
                }

                // An empty result means the CRM call threw or returned nothing, and the code stays
                // 70.
                String createContactJ = createContact(cInfo);
                if (TextUtils.isEmpty(createContactJ)) {
                    Log.e(LOG_TAG, "autoSaveSeekCreateContact create Contact err");
                    return cInfo;
                }

                try {
                    JSONObject json = new JSONObject(createContactJ);
                    // The new CRM contact's id is read from the "id" field of the returned JSON;
                    // if that field is missing, the code stays 70.
                    cInfo.crmId = json.getString("id");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "autoSaveSeekCreateContact E2: " + e.getMessage());
                    return cInfo;
                }
            }

            // Reached after a search hit or a successful creation: code 0, with account and
            // company cleared before the call is saved.
            cInfo.id = 0;
            cInfo.account = ""; // clear cInfo.account : if auto save it is unholded
            cInfo.company = "";

            return cInfo;

        } catch (Exception e) {
            Log.e(LOG_TAG, "autoSaveSeekCreateContact E: " + e.getMessage());
        }
        // Reached only when an exception escaped from the steps above.
        return null;
    }

    /**
     * The exception is caught inside, so the flag is cleared again after a CRM failure. Returns
     * the CRM response, or "" on failure.
     */
    private String createContact(ContactInfo contactInfo) {
        bCreateContactRunning = true;
        String res = "";
        try {
            res = CrmData.getConfigureCRM().createContactInCrm(Phone2CrmApplication.getAppContext(), contactInfo);
        } catch (Exception e) {
            Log.e(LOG_TAG, "createContact E: " + e.getMessage());
        }
        bCreateContactRunning = false;
        return res;
    }

    private JSONArray searchContact(String phone) {
        try {
            // The number is normalized by Utils before the search. A null result or an exception
            // both return null, which retrieve turns into "".
            phone = Utils.getStringForPathSearch(phone);
            JSONArray ja = CrmData.getConfigureCRM().searchObjectEvent(Phone2CrmApplication.
                    getAppContext(), phone, true);
            if (ja != null) {
                Log.d(LOG_TAG, "searchContact:  arr " + ja.toString());
                return ja;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "searchContact E: " + e.getMessage());
        }
        return null;

    }

    /**
     * Picks one entry from the CRM search results. It returns the first entry whose type matches
     * the preferred account type stored under "accountKey" (negative means 0). If none match, it
     * returns the last entry it formatted. Example: with preferred type 1, types [0, 1] return the
     * second entry, and types [0, 2] return the entry with type 2.
     */
    String retrieve(JSONArray ja) {

        Log.d(LOG_TAG, "retrieve ja: " + ja);
        if (ja == null)
            return "";

        int typePrefs = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
        if (typePrefs < 0)
            typePrefs = 0;


        Log.d(LOG_TAG, String.format("retrieve typePrefs: %d  size: %d", typePrefs, ja.length()));


        String str = "";
        String tType = "";


        try {

            for (int i = 0; i < ja.length(); ++i) {

                // An entry without "attributes", or with an unknown type string (a negative
                // result), counts as type 0.
                int type = 0;
                JSONObject atribs = ja.getJSONObject(i).optJSONObject("attributes");
                if (atribs != null) {

                    tType = atribs.optString("type");
                    type = TextUtils.isEmpty(tType) ? 0 : CrmData.getTypeContactByStrType(tType);
                    if (type < 0)
                        type = 0;
                }

                Log.d(LOG_TAG, "retrieve type: " + tType);


                // If an entry has no Id, Name or Phone, getString throws and the catch returns "",
                // even when earlier entries were formatted.
                str = String.format("%s:%s:%s:%d",
                        ja.getJSONObject(i).getString("Id"),
                        ja.getJSONObject(i).getString("Name"),
                        ja.getJSONObject(i).getString("Phone"),
                        type);

                if (typePrefs == type) {
                    Log.d(LOG_TAG, "retrieve SUCC return: " + str);
                    return str;
                }

            }
            if (!TextUtils.isEmpty(str))
                return str;
        } catch (Exception e) {
            Log.e(LOG_TAG, "retrieve E: " + e.getMessage());
        }
        return "";
    }

    private boolean sendCallToCrm(Intent data) {

        // The history id doubles as the records key here, for the case where the contact cannot be
        // read.
        int id = data.getIntExtra(HIST_ID, -1);
        String contactInfo = data.getStringExtra(CONTACT_INFO);
        String additionDeals = data.getStringExtra(PATH);
        // The literal text "null" in PATH is treated as having no additional deals.
        if ("null".equals(additionDeals))
            additionDeals = "";

        Log.d(TAG, String.format("sendCallToCrm id: %d; contactInfoString: %s", id, contactInfo));

        int idRecord = -1;
        try {

            ContactInfo contact = ContactInfo.getContactInfoWithStr(contactInfo);
            contact.additionDeals = additionDeals;

            // After parsing, the contact's own callHistoryId is used to find the records row.
            idRecord = (int) contact.callHistoryId;
            String res;

            try {

                res = CrmData.getConfigureCRM().sendDataAboutCallToCrm(getApplicationContext(), contact);

                // Any non-empty CRM response counts as success. The row gets status 99 when
                // recordings are stored in the CRM ("crm" voice cloud) and 1 otherwise, and the
                // response is saved in crm_result.
                if (!TextUtils.isEmpty(res)) {

                    boolean bRemoteAccount = "crm".equals(
                            Prefs.getPrefsPtr().getVoiceCloud());

                    // Local recording files are deleted only when the recordings are stored in the
                    // CRM and the user chose delete-after-upload.
                    if (bRemoteAccount && Prefs.getPrefsPtr().getDeleteAfterUpload())
                        tryDeleteFileIfSucc(contact);

                    Utils.handleAdditionDeals(getApplicationContext(), CrmData.getConfigureCRM(), res, contact);
                    updateRecordTableAfterAddToCrm(bRemoteAccount ? 99 : 1, res, idRecord);
                    sendStatisticAboutCallToFirebase(true);

                    return true;
                } else {
                    // An empty response sets status 80, just as a thrown exception does, and both
                    // report a failure statistic.
                    updateRecordTableAfterAddToCrm(80, "", idRecord);
                }
            }

            catch (Exception e) {
                Log.e(LOG_TAG, "sendCallToCrm E1: " + e.getMessage());
                updateRecordTableAfterAddToCrm(80, "", idRecord);
                CallDetails.event(contact.callHistoryId, "cr_call", -1, contact.crmId, e.getMessage());
            }
            sendStatisticAboutCallToFirebase(false);
            return false;

        } catch (Exception e) {
            // Reached when the contact string cannot be used, for example when parsing returns
            // null. The row is then found through the HIST_ID extra.
            Log.e(LOG_TAG, "sendCallToCrm E3: " + e.getMessage());
            updateRecordTableAfterAddToCrm(80, "", id);
            CallDetails.event(id, "cr_call", -1, "", e.getMessage());
        }

        return false;
    }

    private void tryDeleteFileIfSucc(ContactInfo contact) {
        Log.d(LOG_TAG, "tryDelFile: " + contact.callHistoryId);

        // Finds this call's detail rows with code 301 or 302 and result 1; each such row's descr
        // column holds a local file path.
        String getReq = String.format("select * from details where call_id=%d and cod in (301,302) and result=1",
                contact.callHistoryId);

        SQLiteDatabase db = null;

        try {

            db = DBManager.getInstance().openDatabase();
            Cursor crs = db.rawQuery(getReq, null);

            if (crs != null) {
                if (crs.moveToFirst()) {
                    do {
                        String path = crs.getString(crs.getColumnIndex("descr"));
                        if (!TextUtils.isEmpty(path)) {

                            // A path that no longer exists is skipped; the result of the delete is
                            // only logged.
                            File file = new File(path);
                            if (file.exists()) {
                                boolean bDel = file.delete();
                                Log.d(LOG_TAG, "tryDelFile delRes: " + bDel);
                            }
                        }
                    } while (crs.moveToNext());
                }

                crs.close();
            }


        } catch (Exception e) {
            Log.e(LOG_TAG, "tryDelFile E: " + e.getMessage());
        } finally {
            if (null != db) {
                DBManager.getInstance().closeDatabase();
            }

        }


    }

    /**
     * Sends one event with category "call_save", action "call_save_success" or "call_save_error",
     * and value 1 through the app's analytics Tracker. Nothing is sent when the app returns no
     * tracker.
     */
    public void sendStatisticAboutCallToFirebase(boolean bSucc) {

        try {
            //statistic начало
            Tracker mTracker = ((Phone2CrmApplication) getApplication()).getDefaultTracker();

            String nameEcommerceAction = !bSucc ? "call_save_error" : "call_save_success";

            if (mTracker != null)
                Utils.sendStatistic(mTracker, "call_save", nameEcommerceAction, null, 1L);

            //statistic конец

        } catch (Exception e) {
            Log.e(LOG_TAG, "sendStatisticAboutCallToFirebase E: " + e.getMessage());
        }

    }

    /**
     * Code 2 with a non-empty link sets status 2 and stores the link in path. Code 2 with an empty
     * link, or code 70, sets status 70. Any other code leaves the row unchanged. The event is then
     * logged with 1 only when a link was saved. A null res throws here, so neither the table nor
     * the event is written.
     */
    public void saveLink(JSONObject res, int idDB, String path, int idHist) {
        int resLog = -1;
        try {
            int code = res.optInt("code");

            switch (code) {
                case 2: {
                    String link = res.getString("value");

                    if (!TextUtils.isEmpty(link)) {
                        updateRecordTable(code, link, idDB);

                        // The local recording is deleted only after its link has been stored, and
                        // only when delete-after-upload is enabled.
                        if (Prefs.getPrefsPtr().getDeleteAfterUpload()) {
                            File file = new File(path);
                            file.delete();
                        }
                        resLog = 1;
                    } else
                        updateRecordTable(70, "", idDB);

                    break;
                }
                case 70: {

                    updateRecordTable(code, "", idDB);
                }
            }

            CallDetails.event(idHist, "save_call_rec_gd", resLog, "", path);

        } catch (Exception e) {
            Log.e(LOG_TAG, "saveLink E: " + e.getMessage());
        }
    }

    // update DESCR on CALL

    private void updateDescription(String newDescr, String crmCallId, int idDB, int idHist) {

        boolean result = false;
        int log = -1;
        try {
            // The CRM call's result decides both the event's result (1 or -1) and the records
            // status: 99 on success, 70 on failure or exception.
            result = CrmData.getConfigureCRM().updateDataAboutCallToCrm(getApplicationContext(), crmCallId, newDescr);

            if (result)
                log = 1;

        } catch (Exception e) {
            Log.e(LOG_TAG, "updateDescription E: " + e.getMessage());
        }
        CallDetails.event(idHist, "upd_descr_about_call_gd", log, newDescr, "");

        String query = String.format("update records set status=%d where _id=%d;",
                result ? 99 : 70, idDB);
        // The row is found by its _id (idDB), not by its history id.
        DBManager.executeReq(null, query, true);

    }

    /**
     * Updates one records row by its _id. String.valueOf turns a null propInfo into the text
     * "null", and single quotes are doubled for the SQL literal.
     */
    private void updateRecordTable(int status, String propInfo, int idDB) {
        SQLiteDatabase db = null;
        try {
            db = DBManager.getInstance().openDatabase();

            String query = String.format("update records set status=%d, path='%s' where _id=%d;", status,
                    String.valueOf(propInfo).replace("'", "''"), idDB);

            Log.d(LOG_TAG, "updateRecordTable " + " " + query, 5);
            db.execSQL(query);

        } catch (Exception e) {
            Log.e(LOG_TAG, "updateRecordTable E1:" + e.getMessage());
        } finally {

            if (null != db)
                DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Unlike updateRecordTable, this finds rows by history_id, so every records row with that
     * history id gets the same status and crm_result.
     */
    private void updateRecordTableAfterAddToCrm(int status, String propInfo, int idHist) {
        SQLiteDatabase db = null;
        try {
            // Dumps the whole records table into the log at level 7 before the update.
            Log.d(LOG_TAG, "nvvtodo updateRecordTableAfterAddToCrm records: " + DBManager.testDB("select * from records"), 7);

            db = DBManager.getInstance().openDatabase();

            String query = String.format("update records set status=%d, crm_result='%s' where history_id=%d;", status,
                    String.valueOf(propInfo).replace("'", "''"), idHist);
            Log.d(LOG_TAG, "updateRecordTableAfterAddToCrm " + query);

            db.execSQL(query);

        } catch (Exception e) {
            Log.e(LOG_TAG, "updateRecordTableAfterAddToCrm E2:" + e.getMessage());
        } finally {

            if (null != db)
                DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Always returns code 2, which saveLink handles like a Drive upload. The value is the link, or
     * "" when settings are incomplete or the upload fails, and no exception escapes.
     */
    private JSONObject getDataFromFTP(String path) throws IOException {


        String link = "";

        try {
            String ftpIp = Prefs.getPrefsPtr().getFtpIp();
            String ftpPort = Prefs.getPrefsPtr().getFtpPort();
            String ftpLogin = Prefs.getPrefsPtr().getFtpLogin();
            String ftpPass = Prefs.getPrefsPtr().getFtpPassword();
            String ftpFolder = Prefs.getPrefsPtr().getFtpFolder();

            // The IP, port, login and password must all be set; the folder may be empty. Otherwise
            // a toast is shown and the link stays "".
            if (!ftpIp.isEmpty() && !ftpLogin.isEmpty() && !ftpPort.isEmpty() && !ftpPass.isEmpty()) {
                FTPUtils ftpUtils = new FTPUtils();

                File file = new File(path);


                // The file is given to FTPUtils before doInBackground is called with the
                // connection settings; the string that doInBackground returns becomes the link.
                ftpUtils.FtpUpload(file);
                link = ftpUtils.doInBackground(ftpIp, ftpPort, ftpLogin, ftpPass, ftpFolder);

            } else {
                Utils.showToastOnUiThread(getString(R.string.ftp_not_set));
                Log.d(LOG_TAG, "getDataFromFTP  " + R.string.ftp_not_set, 5);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataFromFTP E:" + e.getMessage());

        }

        JSONObject res = new JSONObject();
        try {
            res.put("code", 2);
            res.put("value", link);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDataFromFTP E1:" + e.getMessage());
        }

        return res;

    }

    /**
     * Создает файл на Google Диске.
     *
     * @param idFolder id папки в которую будет класться файл
     * @param pathFile путь и имя к файлу для сохранения
     * @return ссылка на файл.
     * @throws IOException
     */
    private String sendFile(String idFolder, String pathFile) throws IOException {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        // The new file goes into the folder given by idFolder, under the local file's name.
        fileMetadata.setParents(Collections.singletonList(idFolder));
        File filePath = new File(pathFile);
        fileMetadata.setName(filePath.getName());
        // Every upload is sent with the content type "audio/3gpp2", whatever the file's extension.
        FileContent mediaContent =
                new FileContent("audio/3gpp2", filePath);

        // Only the id and parents fields are requested back; the link uses only the id.
        com.google.api.services.drive.model.File file = mService.files().create(fileMetadata, mediaContent)
                .setFields("id, parents")
                .execute();

        String fileId = file.getId();
        // Before the link is returned, Utils.insertPermission is called on the new file with
        // "anyone" and "reader".
        Utils.insertPermission(mService, fileId, "anyone", "reader");
        Log.d(LOG_TAG, "sendFile file = " + pathPart + fileId, 5);
        return pathPart + fileId;
    }


    // Method send to Google Drive:

    private JSONObject sendToGDrive(String path) throws IOException {

        // res starts with code 70, so when an exception is caught below it still reports a failure
        // to saveLink.
        JSONObject res = new JSONObject();
        try {
            res.put("code", 70);
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendToGDrive E: " + e.getMessage());
        }

        String accountName = Prefs.getPrefsPtr().getGoogleDriveAccount();
        // The account name is logged with its '@' replaced.
        Log.d(LOG_TAG, "sendToGDrive acc: " + accountName.replace("@", "%4&0"));

        // The credential and the Drive client are built fresh on each upload, using the saved
        // account, SCOPES and exponential backoff for retries.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());


        mCredential.setSelectedAccountName(accountName);
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, mCredential)
                .setApplicationName("Drive API Android Quickstart")
                .build();


        try {

            FileList result;

            // Looks for a folder named nameFolder that is not in the trash, asking for only its
            // id, name and MIME type.
            result = mService.files().list()
                    .setQ("mimeType ='application/vnd.google-apps.folder' and name = '" + nameFolder + "' and trashed = false")
                    .setSpaces("drive")
                    .setFields("files(id, name, mimeType)")
                    .execute();

            List<com.google.api.services.drive.model.File> files = result.getFiles();


            // When no such folder exists, one is created at the Drive root and the file is
            // uploaded into it; otherwise the first match is used.
            if (files == null || files.isEmpty()) {

                // папка nameFolder не найдена: создаем её и загружаем файл в неё

                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(nameFolder);
                fileMetadata.setMimeType("application/vnd.google-apps.folder");

                com.google.api.services.drive.model.File fileNew = mService.files().create(fileMetadata)
                        .setFields("id")
                        .execute();

                // Code 2 is set before sendFile runs; value is set only when sendFile returns the
                // link.
                res.put("code", 2);
                res.put("value", sendFile(fileNew.getId(), path));
            } else {
                res.put("code", 2);
                res.put("value", sendFile(files.get(0).getId(), path));
            }


        } catch (UserRecoverableAuthIOException e) {
            Log.e(LOG_TAG, "sendToGDrive E1: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendToGDrive E2: " + e.getMessage());
        }

        return res;

    }
    /////////////////  async  ////////////////////////////////////////////  async ///////

    class WorkWithCRM extends AsyncTask<Void, Void, Boolean> {

        Context context;
        String partDescr;
        String crmCallId;
        int recordTableId;

        /**
         * Stores the description text, the CRM call id and the records _id; the Context argument
         * is not stored.
         */
        WorkWithCRM(Context c, String descr, String callId, int id) {
            partDescr = descr;
            crmCallId = callId;
            recordTableId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Log.d(LOG_TAG, String.format("WorkWithCRM->doInBackground; crmCallId %s partDescr %s", crmCallId, partDescr));

            boolean res;
            try {
                // The same CRM update as updateDescription, run off the UI thread.
                res = CrmData.getConfigureCRM().updateDataAboutCallToCrm(getApplicationContext(), crmCallId, partDescr);
            } catch (Exception e) {
                Log.e(LOG_TAG, "WorkWithCRM->doInBackground; E: " + e.getLocalizedMessage());
                res = false;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground and writes status 99 on success or 70 on
            // failure to the row with that _id.
            String query = String.format("update records set status=%d where _id=%d;", result ? 99 : 70, recordTableId);
            DBManager.executeReq(null, query, true);
        }
    }

    class AutoSaveCall extends AsyncTask<Void, Void, Boolean> {

        ContactInfo contactInfo = null;
        String sContactInfo = null;
        /**
         * This TAG hides the service's own TAG, so logs from this task are tagged "AutoSaveCall".
         */
        final String TAG = "AutoSaveCall";

        AutoSaveCall(String s, int id) {
            // Only the serialized contact string is stored; contactInfo stays null.
            sContactInfo = s;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Log.d(TAG, String.format("doInBackground contactInfo %s", sContactInfo));

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }


}
