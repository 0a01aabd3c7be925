/*
 * Drives one form from call data to a queued CRM write. onCreate copies the extras into fields and
 * callInfo formats them for the header. startSearch looks the number up off the UI thread, and
 * showFound rebuilds the radio list from the result. NewCall results pile up in additionDeals, and
 * save turns the user's choice into a ContactInfo and a single records row. foundContacts and
 * additionDeals carry the state between these steps and are only changed on the UI thread. save
 * accepts the form only when a found contact is checked or a new name is typed.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.fragments.PaywallFragment;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.NewCall;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Saves one call to the CRM by hand. The call comes from the service's extras ("phone", "name",
 * "duration", "date", "callHistoryId", "directionType", "isMessage", "messsageBody",
 * "voice_record_filename"), or, with
 * "isPhoneNumber" = false, the number is typed in. The CRM is searched for the number; the user
 * picks a found contact or names a new one, writes a description and may add deals, tasks and calls
 * (NewCall; a tap on an added record edits it). Saving queues a records row for the work queue (LineService /
 * BackgroundServiceJobIntent): status 0 with the picked contact's crmId, or status 3 to seek or
 * create the contact first. Without a subscription the paywall is shown instead.
 */
public class CreateCallLogActivity extends BaseActivity {
    private static final String TAG = "CreateCallLogActivity";
    /**
     * Request code for NewCall; onActivityResult ignores results with any other code.
     */
    private static final int REQ_NEW_RECORD = 301;

    private EditText phoneEt, newNameEt, descriptionEt;
    private TextView statusTv;
    private LinearLayout extraRecordsLl;
    private ProgressBar searchPb;
    private RadioGroup contactsRg;
    private RadioButton newContactRb;
    /**
     * showPaywall and onBackPressed switch between these two views, so the typed form survives a
     * visit to the paywall.
     */
    private View formView, paywallContainer;

    /** Found contacts by the id of their radio button. */
    private final HashMap<Integer, JSONObject> foundContacts = new HashMap<>();
    /** Extra records from NewCall; stored as the call's additionDeals. */
    private final JSONArray additionDeals = new JSONArray();

    /**
     * True only when the intent has a non-empty phone and isPhoneNumber is not false; then the
     * phone field is locked and a search starts at once.
     */
    private boolean fromCall;
    /**
     * Copied from the extras and written into the ContactInfo by save; for a typed-in number, save
     * replaces callHistoryId and date.
     */
    private long callHistoryId, date, duration;
    private int directionType;
    private String callName, messageBody, voiceRecordFilename;
    private boolean isMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_call_log);

        formView = findViewById(R.id.ccl_form);
        paywallContainer = findViewById(R.id.ccl_paywall_container);
        phoneEt = findViewById(R.id.ccl_phone_et);
        newNameEt = findViewById(R.id.ccl_new_name_et);
        descriptionEt = findViewById(R.id.ccl_description_et);
        statusTv = findViewById(R.id.ccl_status_tv);
        extraRecordsLl = findViewById(R.id.ccl_extra_records_ll);
        searchPb = findViewById(R.id.ccl_search_pb);
        contactsRg = findViewById(R.id.ccl_contacts_rg);
        newContactRb = findViewById(R.id.ccl_new_contact_rb);

        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone");
        // Example: with isPhoneNumber missing and phone "123" this is true; with isPhoneNumber
        // true but an empty phone it is false, and the user types the number.
        fromCall = intent.getBooleanExtra("isPhoneNumber", true) && !TextUtils.isEmpty(phone);
        callName = intent.getStringExtra("name");
        callHistoryId = intent.getLongExtra("callHistoryId", 0);
        date = intent.getLongExtra("date", 0);
        duration = intent.getLongExtra("duration", 0);
        // The outgoing default also makes callInfo print the outgoing label when the extra is
        // absent.
        directionType = intent.getIntExtra("directionType", CallLog.Calls.OUTGOING_TYPE);
        isMessage = intent.getBooleanExtra("isMessage", false);
        // The key is read with three s's and must match the sender's extra name letter for letter,
        // or the body stays null.
        messageBody = intent.getStringExtra("messsageBody");
        voiceRecordFilename = intent.getStringExtra("voice_record_filename");

        TextView callInfoTv = findViewById(R.id.ccl_call_info_tv);
        if (fromCall) {
            phoneEt.setText(phone);
            // Locked because the number belongs to the logged call; save still reads it back from
            // this field.
            phoneEt.setEnabled(false);
            callInfoTv.setText(callInfo());
        } else {
            callInfoTv.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(callName)) {
            newNameEt.setText(callName);
        }

        // The new-name field is visible only while New contact is checked; the check() calls in
        // showFound fire this listener too.
        contactsRg.setOnCheckedChangeListener((group, checkedId) ->
                newNameEt.setVisibility(checkedId == R.id.ccl_new_contact_rb ? View.VISIBLE : View.GONE));
        findViewById(R.id.ccl_search_btn).setOnClickListener(v -> startSearch());
        findViewById(R.id.ccl_add_deal_btn).setOnClickListener(v -> openRecord("deal", -1));
        findViewById(R.id.ccl_add_task_btn).setOnClickListener(v -> openRecord("task", -1));
        findViewById(R.id.ccl_add_call_btn).setOnClickListener(v -> openRecord("call", -1));
        findViewById(R.id.ccl_save_btn).setOnClickListener(v -> save());

        // Without a login no search starts; startSearch also refuses, so the user must search
        // again after logging in.
        if (!CrmData.isLogged()) {
            statusTv.setText(R.string.authentication_fail);
            // Opens the login screen when that is possible from here.
            Prefs.getPrefsPtr().isAuthAndRequestIfNeed();
        } else if (fromCall) {
            // Only a call searches automatically; a typed-in number waits for the search button.
            startSearch();
        }
    }

    /**
     * Builds the header text: for a message, the label plus the body; otherwise the direction
     * label and the duration read as seconds. Example: incoming with duration 75 gives the
     * incoming label followed by ", 01:15". The date and time go on a second line.
     */
    private String callInfo() {
        String info;
        if (isMessage) {
            info = getString(R.string.act_message);
            if (!TextUtils.isEmpty(messageBody)) info += ": " + messageBody;
        } else {
            int direction;
            switch (directionType) {
                case CallLog.Calls.INCOMING_TYPE:
                    direction = R.string.act_incoming_call;
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    direction = R.string.act_missed_call;
                    break;
                // Any type other than incoming or missed, including the outgoing default, is shown
                // as outgoing.
                default:
                    direction = R.string.act_outgoing_call;
            }
            info = getString(direction) + ", " + DateUtils.formatElapsedTime(duration);
        }
        // A date of 0, the extra's default, leaves the second line out.
        if (date > 0) {
            info += "\n" + DateUtils.formatDateTime(this, date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
        return info;
    }

    /**
     * Checks the number and the login, then runs the CRM search on a worker thread and hands the
     * result to showFound on the UI thread. A search that throws reaches showFound as null, which
     * shows as no results.
     */
    private void startSearch() {
        final String phone = phoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.act_enter_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        final EntityBaseConfig crm = CrmData.getConfigureCRM();
        // Checked again here because the search button can be tapped while logged out.
        if (!CrmData.isLogged() || crm == null) {
            statusTv.setText(R.string.authentication_fail);
            return;
        }
        searchPb.setVisibility(View.VISIBLE);
        statusTv.setText(R.string.act_searching);
        final Context appContext = getApplicationContext();
        new Thread(() -> {
            JSONArray found = null;
            try {
                found = crm.searchObjectEvent(appContext, Utils.getStringForPathSearch(phone), true);
            } catch (Exception e) {
                Log.e(TAG, "search E: " + e.getMessage());
            }
            // Final copy for the UI lambda, since found is reassigned inside the try.
            final JSONArray result = found;
            runOnUiThread(() -> showFound(result));
        }).start();
    }

    /**
     * Rebuilds the radio group from scratch on each search: one button per JSON object, then the
     * fixed New contact button moved to the end. With no results, New contact is checked;
     * otherwise the first found contact is.
     */
    private void showFound(JSONArray found) {
        // The search may return after the activity has begun closing, and its views are then left
        // alone.
        if (isFinishing()) return;
        searchPb.setVisibility(View.GONE);
        foundContacts.clear();
        // removeAllViews also detaches newContactRb; it is added back below so it always sits
        // last.
        contactsRg.removeAllViews();
        int count = found == null ? 0 : found.length();
        for (int i = 0; i < count; i++) {
            JSONObject contact = found.optJSONObject(i);
            // Entries that are not JSON objects are skipped and do not count toward the found
            // total.
            if (contact == null) continue;
            RadioButton rb = new RadioButton(this);
            // Generated ids cannot clash with layout ids, so the foundContacts keys never match
            // the New contact button's id.
            rb.setId(View.generateViewId());
            String phone = contact.optString("Phone");
            // Example: Name "Ann" with Phone "555" shows "Ann (555)"; with no Phone only "Ann" is
            // shown.
            rb.setText(TextUtils.isEmpty(phone) ? contact.optString("Name")
                    : String.format("%s (%s)", contact.optString("Name"), phone));
            contactsRg.addView(rb);
            foundContacts.put(rb.getId(), contact);
        }
        contactsRg.addView(newContactRb);
        if (foundContacts.isEmpty()) {
            statusTv.setText(R.string.act_found_none);
            contactsRg.check(R.id.ccl_new_contact_rb);
        } else {
            statusTv.setText(getString(R.string.act_found_some, foundContacts.size()));
            // Child 0 is the first found contact, because newContactRb was added after all of
            // them.
            contactsRg.check(contactsRg.getChildAt(0).getId());
        }
    }

    /**
     * Opens NewCall for a new record (position -1) or to edit the added record at position.
     */
    private void openRecord(String typeTask, int position) {
        Intent intent = new Intent(this, NewCall.class);
        intent.putExtra("typeTask", typeTask);
        if (position >= 0) {
            intent.putExtra("position", position);
            // The stored record is passed as JSON text so NewCall can prefill it; onActivityResult
            // reads a position from the result to replace this entry.
            intent.putExtra("editData", additionDeals.optJSONObject(position).toString());
        }
        startActivityForResult(intent, REQ_NEW_RECORD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the added records unchanged.
        if (REQ_NEW_RECORD != requestCode || RESULT_OK != resultCode || data == null) return;
        // Without a position extra, the default length() appends the record; with two records, a
        // new one lands at index 2.
        try {
            // An edited record comes back with its position and replaces the one there.
            additionDeals.put(data.getIntExtra("position", additionDeals.length()),
                    new JSONObject(data.getStringExtra("personGet")));
            // The list is redrawn from additionDeals each time, so an edited record replaces its
            // old line instead of adding a new one.
            extraRecordsLl.removeAllViews();
            for (int i = 0; i < additionDeals.length(); i++) {
                JSONObject record = additionDeals.getJSONObject(i);
                TextView line = new TextView(this);
                // Shows title, or subject when the record has no title key at all.
                line.setText(record.optString("typeTask") + ": " + record.optString("title", record.optString("subject")));
                // Copied to a final local so each click handler keeps its own index into
                // additionDeals.
                final int position = i;
                line.setOnClickListener(v -> openRecord(record.optString("typeTask"), position));
                extraRecordsLl.addView(line);
            }
            extraRecordsLl.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // A result that cannot be parsed is logged and dropped; the records already added
            // stay.
            Log.e(TAG, "onActivityResult E: " + e.getMessage());
        }
    }

    /**
     * Checks the form, stops at the paywall without a subscription, builds a ContactInfo and
     * inserts one records row. The local history row and the refresh broadcast happen now only
     * when a found contact was picked. It ends by starting the live service and closing the
     * screen.
     */
    private void save() {
        String phone = phoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.act_enter_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        // Null when New contact or nothing is checked, because only found contacts are keys in the
        // map.
        JSONObject picked = foundContacts.get(contactsRg.getCheckedRadioButtonId());
        String newName = newNameEt.getText().toString().trim();
        if (picked == null && TextUtils.isEmpty(newName)) {
            Toast.makeText(this, R.string.act_pick_or_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // The subscription check comes after validation, so the form is already complete when the
        // user comes back from the paywall.
        if (Prefs.getPrefsPtr().getStatusSubscr() == Prefs.SUBSCR_NO) {
            showPaywall();
            return;
        }
        if (!CrmData.isLogged()) {
            // Queued anyway: the queue sends it once logged in.
            Toast.makeText(this, R.string.authentication_fail, Toast.LENGTH_SHORT).show();
        }

        if (!fromCall) {
            // A call typed in by hand has no call-log id; a negative one (seconds, fits an int as
            // the queue reads it) keeps its records row apart from real calls.
            callHistoryId = -(System.currentTimeMillis() / 1000);
            // The save time becomes the call's date, in milliseconds, as callInfo's formatDateTime
            // also expects.
            date = System.currentTimeMillis();
        }

        ContactInfo contactInfo = new ContactInfo();
        // A null recording file name is stored as an empty string; the description is the trimmed
        // text of its field.
        contactInfo.Set(callHistoryId, -1, phone, callName, phone, date, duration, directionType,
                voiceRecordFilename == null ? "" : voiceRecordFilename, messageBody, isMessage, descriptionEt.getText().toString().trim());
        // firstName is blank in both branches; the chosen name goes into both name and lastName.
        contactInfo.firstName = "";
        int status;
        // Status 0 means the contact is already known, so its CRM Id travels with the row.
        if (picked != null) {
            status = 0;
            contactInfo.crmId = picked.optString("Id");
            contactInfo.name = picked.optString("Name");
            contactInfo.lastName = contactInfo.name;
            JSONObject attributes = picked.optJSONObject("attributes");
            String type = attributes == null ? "" : attributes.optString("type");
            // The contact type comes from the found record's attributes.type; without one, the
            // saved accountKey preference is used, as for a new contact.
            contactInfo.accountType = TextUtils.isEmpty(type)
                    ? Prefs.getPrefsPtr().getPrefsIntByKey("accountKey")
                    : CrmData.getTypeContactByStrType(type);
        } else {
            // Status 3: the queue seeks the number again and creates the contact when not found.
            status = 3;
            contactInfo.name = newName;
            contactInfo.lastName = newName;
            contactInfo.accountType = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
        }
        // An empty string, not "[]", marks a call with no extra records, in both the column and
        // the ContactInfo.
        String deals = additionDeals.length() > 0 ? additionDeals.toString() : "";
        contactInfo.additionDeals = deals;

        SQLiteDatabase db = null;
        try {
            // A successful openDatabase is always paired with closeDatabase in finally, even when
            // the insert throws.
            db = DBManager.getInstance().openDatabase();
            // records.path carries the additionDeals to the CRM step.
            db.execSQL("insert into records (status, history_id, type, path, destination) values (?,?,?,?,?);",
                    new Object[]{status, callHistoryId, 4, deals, contactInfo.getJson().toString()});
        } catch (Exception e) {
            // On failure nothing is queued, and the screen stays open so the user can try again.
            Log.e(TAG, "save E: " + e.getMessage());
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (db != null) DBManager.getInstance().closeDatabase();
        }
        // For status 3 the queue adds the local row once the contact is resolved.
        if (status == 0) {
            // Uses the same ContactInfo as the queued row, so the local history shows the picked
            // contact's name and CRM id right away.
            DBManager.getInstance().addCallToLocalDB(contactInfo);
            sendBroadcast(new Intent("com.magneticonemobileworks.ct.need.refresh"));
        }
        Log.d(TAG, "save queued status " + status + " hist " + callHistoryId);
        // Started on every successful save, logged in or not, so the queue notices the new row.
        Utils.launchLiveService();
        Toast.makeText(this, R.string.act_call_queued, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Hides the form instead of finishing, so the entered data is still there when back is
     * pressed. Each call replaces any paywall already in the container.
     */
    private void showPaywall() {
        formView.setVisibility(View.GONE);
        paywallContainer.setVisibility(View.VISIBLE);
        PaywallFragment paywall = new PaywallFragment();
        Bundle args = new Bundle();
        args.putBoolean("open_from_create_call_log_activity_bundle_key", true);
        paywall.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ccl_paywall_container, paywall)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back from the paywall returns to the form.
        if (paywallContainer.getVisibility() == View.VISIBLE) {
            paywallContainer.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
            return;
        }
        // Otherwise the normal back behavior finishes the activity without queuing anything.
        super.onBackPressed();
    }
}
