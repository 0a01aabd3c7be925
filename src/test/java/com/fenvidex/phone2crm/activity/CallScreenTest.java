/*
 * Exercises the call screen, the record form and the call and SMS history lists against a
 * StandInServer started afresh for every test; the persons, activities and deals stored on that
 * server are what the assertions read. Saving on the call screen writes rows to the local records
 * and calls tables, read back through DBManager.getSingleRow, and runQueue then sends them to the
 * server. Activities that start others are followed by building the started intent with
 * Robolectric and passing the result back with receiveResult. Test purchases are cleared after
 * each test, so a subscription never carries over.
 */
package com.fenvidex.phone2crm.activity;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.*;
import android.widget.*;

import com.android.billingclient.api.BillingClient;
import com.fenvidex.phone2crm.*;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.fragments.*;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.*;
import com.fenvidex.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The call screen through the queue to the Pipedrive stand-in, the record form, the call and SMS lists. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    /**
     * Set when the test instance is created, so it is the application of the current test.
     */
    private final Application app = app();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer("tok");
    }

    @After
    public void tearDown() {
        server.stop();
        BillingClient.clearPurchasesForTest();
    }

    private static String status(Activity a) {
        TextView tv = a.findViewById(R.id.ccl_status_tv);
        // Waits, up to 20 seconds, until the text is no longer the searching message, then returns
        // the final status.
        waitFor(() -> !a.getString(R.string.act_searching).contentEquals(tv.getText()));
        return tv.getText().toString();
    }

    private static String one(String sql) {
        // First column of the first row, for SQL yielding a single value such as count(*).
        return DBManager.getSingleRow(null, sql, 1)[0];
    }

    private static EditText field(Activity form, String name) {
        // Form inputs sit inside hubsp and are found by their CRM field name used as a tag.
        return form.findViewById(R.id.hubsp).findViewWithTag(name);
    }

    /**
     * Position -1 with null editData opens an empty form for a new record; given editData fills
     * the form, and the position is returned with the result.
     */
    private Activity form(String typeTask, int position, String editData) {
        return Robolectric.buildActivity(NewCall.class, new Intent(app, NewCall.class).putExtra("typeTask", typeTask)
                .putExtra("position", position).putExtra("editData", editData)).setup().get();
    }

    private static JSONObject create(Activity form) throws Exception {
        click(form, R.id.new_call_create_btn);
        // A valid form finishes at once and returns the record as JSON in the "personGet" extra.
        assertTrue(form.isFinishing());
        return new JSONObject(shadowOf(form).getResultIntent().getStringExtra("personGet"));
    }

    @Test
    public void savesCallOnFoundContactWithDealThroughQueue() throws Exception {
        logIn(server, "tok");
        ContactInfo ann = new ContactInfo();
        ann.name = "Ann Lee";
        ann.number = "+1 555 1234";
        // The person is created straight through the configured CRM, so the screen's search has a
        // match; its id is taken from the returned JSON.
        int personId = new JSONObject(CrmData.getConfigureCRM().createContactInCrm(app, ann)).getInt("id");

        Intent call = new Intent(app, CreateCallLogActivity.class).putExtra("phone", "5551234").putExtra("name", "")
                .putExtra("duration", 75L).putExtra("date", 1700000000000L).putExtra("callHistoryId", 42L)
                .putExtra("directionType", CallLog.Calls.INCOMING_TYPE).putExtra("isMessage", false);
        // The call's number "5551234" is written differently from the stored "+1 555 1234", yet
        // the screen lists Ann first and preselects her.
        CreateCallLogActivity screen = Robolectric.buildActivity(CreateCallLogActivity.class, call).setup().get();
        status(screen);
        RadioGroup rg = screen.findViewById(R.id.ccl_contacts_rg);
        assertTrue(((RadioButton) rg.getChildAt(0)).getText().toString().startsWith("Ann Lee"));
        assertEquals(rg.getChildAt(0).getId(), rg.getCheckedRadioButtonId());
        type(screen, R.id.ccl_description_et, "Asked for a quote");

        click(screen, R.id.ccl_add_deal_btn);
        // The deal form is opened for a result, and its intent is built as its own activity.
        Intent formIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity deal = Robolectric.buildActivity(NewCall.class, formIntent).setup().get();
        field(deal, "title").setText("Quote for Ann");
        field(deal, "value").setText("250");
        create(deal);
        // The returned JSON becomes a row in ccl_extra_records_ll.
        shadowOf(screen).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(deal).getResultIntent());
        // A tap on the added deal edits it; the edited one replaces it.
        LinearLayout records = screen.findViewById(R.id.ccl_extra_records_ll);
        // The tap opens the form filled with the deal's data; the edited result replaces that row,
        // so the count stays 1 and the text is "deal: " plus the new title.
        records.getChildAt(0).performClick();
        formIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(NewCall.class, formIntent).setup().get();
        assertEquals("Quote for Ann", field(edit, "title").getText().toString());
        field(edit, "title").setText("Quote for Ann Lee");
        create(edit);
        shadowOf(screen).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(1, records.getChildCount());
        assertEquals("deal: Quote for Ann Lee", ((TextView) records.getChildAt(0)).getText().toString());

        // No subscription yet: the paywall and nothing queued; the paywall's check finds the purchase.
        BillingClient.recordPurchaseForTest("montly_subs", System.currentTimeMillis());
        // First save: the paywall fills ccl_paywall_container and the records table stays empty;
        // back closes it while keeping the screen's input for the second save.
        click(screen, R.id.ccl_save_btn);
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.ccl_paywall_container) instanceof PaywallFragment);
        assertEquals("0", one("select count(*) from records"));
        screen.onBackPressed();
        click(screen, R.id.ccl_save_btn);
        assertTrue(screen.isFinishing());

        // Queued: records row (status 0, type 4, the deal in path) and the local calls row.
        assertEquals("0 4 deal", one("select status||' '||type||' '||json_extract(path, '$[0].typeTask') from records"));
        // The calls row carries the callHistoryId 42 from the intent; the call list uses such rows
        // to mark a call as saved.
        assertEquals("1", one("select count(*) from calls where phone_id=42"));

        // After the queue, the server holds an activity on Ann with the description as its note,
        // and a deal linked to the same person.
        runQueue();
        JSONObject activity = server.activities().get(0);
        assertEquals(personId, activity.getInt("person_id"));
        assertEquals("Asked for a quote", activity.getString("note"));
        JSONObject crmDeal = server.deals().get(0);
        assertEquals("Quote for Ann Lee", crmDeal.getString("title"));
        assertEquals(personId, crmDeal.getInt("person_id"));
    }

    @Test
    public void typedNumberWithNewContactIsCreatedByQueue() throws Exception {
        logIn(server, "tok");
        // Subscribed first, so the save goes through with no paywall.
        subscribe();

        Activity screen = Robolectric.buildActivity(CreateCallLogActivity.class,
                new Intent(app, CreateCallLogActivity.class).putExtra("isPhoneNumber", false)).setup().get();
        type(screen, R.id.ccl_phone_et, "+44 20 7946 0000");
        click(screen, R.id.ccl_search_btn);
        assertEquals(screen.getString(R.string.act_found_none), status(screen));
        type(screen, R.id.ccl_new_name_et, "Bob Stone");
        click(screen, R.id.ccl_save_btn);
        // Status 3 here, against 0 when an existing contact was picked.
        assertEquals("3", one("select status from records"));

        runQueue();   // the queue creates the contact, then logs the call on it
        JSONObject person = server.persons().get(0);
        assertEquals("Bob Stone", person.getString("name"));
        // The number is kept as typed, spaces and plus sign included.
        assertEquals("+44 20 7946 0000", person.getJSONArray("phone").getJSONObject(0).getString("value"));
        assertEquals(person.getInt("id"), server.activities().get(0).getInt("person_id"));
    }

    @Test
    public void refusedInputWritesNothing() throws Exception {
        logIn(server, "tok");
        Activity screen = Robolectric.buildActivity(CreateCallLogActivity.class,
                new Intent(app, CreateCallLogActivity.class).putExtra("isPhoneNumber", false)).setup().get();
        // With no number the save is refused; with a number but neither a picked contact nor a
        // name it is refused again, the screen stays open and no row is written.
        click(screen, R.id.ccl_save_btn);
        assertEquals(screen.getString(R.string.act_enter_phone), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.ccl_phone_et, "555 0101");
        click(screen, R.id.ccl_save_btn);
        assertEquals(screen.getString(R.string.act_pick_or_name), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Both tables are counted in one query, so any row in either one fails the check.
        assertEquals("0", one("select (select count(*) from records) + (select count(*) from calls)"));
    }

    @Test
    public void recordFormCreatesEditsAndRefuses() throws Exception {
        // Asked for "Deal", the result carries "deal" in lower case.
        Activity deal = form("Deal", -1, null);
        click(deal, R.id.new_call_create_btn);   // the required title is empty
        assertEquals(deal.getString(R.string.crm_form_required, deal.getString(R.string.title)), ShadowToast.getTextOfLatestToast());
        field(deal, "title").setText("Website");
        // A two-letter value is refused as a currency code.
        field(deal, "currency").setText("US");
        click(deal, R.id.new_call_create_btn);   // not a currency code
        assertEquals(deal.getString(R.string.crm_form_invalid, deal.getString(R.string.crm_form_currency)), ShadowToast.getTextOfLatestToast());
        assertFalse(deal.isFinishing());
        field(deal, "currency").setText("");
        field(deal, "value").setText("1200.50");
        // Empty inputs are left out of the JSON, and the value is kept as the typed string
        // "1200.50".
        assertEquals("{\"typeTask\":\"deal\",\"title\":\"Website\",\"value\":\"1200.50\"}", create(deal).toString());
        // A new record (position -1) returns no position extra.
        assertFalse(shadowOf(deal).getResultIntent().hasExtra("position"));

        Activity task = form("task", 3, "{\"typeTask\":\"task\",\"subject\":\"Call back\",\"due_date\":\"2024-05-01\",\"due_time\":\"09:30\"}");
        assertEquals("2024-05-01", field(task, "due_date").getText().toString());
        // Clearing due_time drops that key from the result.
        field(task, "due_time").setText("");
        assertEquals("{\"typeTask\":\"task\",\"subject\":\"Call back\",\"due_date\":\"2024-05-01\"}", create(task).toString());
        assertEquals(3, shadowOf(task).getResultIntent().getIntExtra("position", -1));

        // The form finishes at once with no result and shows an error toast.
        Activity meeting = form("meeting", -1, null);   // no such form for Pipedrive
        assertTrue(meeting.isFinishing());
        assertNull(shadowOf(meeting).getResultIntent());
        assertEquals(meeting.getString(R.string.error_create_activity_edit), ShadowToast.getTextOfLatestToast());
    }

    private static ListView list(Activity main) {
        // Idles first, so a pending load or refresh reaches the adapter before the list is read.
        idle();
        return main.findViewById(R.id.history_lv);
    }

    private static String text(ListView lv, int pos, int id) {
        // Passing a null convertView makes the adapter build a new row view for pos.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void callListShowsSavedStateOpensCallAndRefreshes() {
        // Granted before the provider is queried, which otherwise throws a SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Uri log = CallLog.Calls.CONTENT_URI;
        phoneLog(log);
        addRow(log, CallLog.Calls.NUMBER, "5550001", CallLog.Calls.CACHED_NAME, "Ann", CallLog.Calls.DATE, 1700000000000L,
                CallLog.Calls.DURATION, 30, CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        addRow(log, CallLog.Calls.NUMBER, "5550002", CallLog.Calls.DATE, 1700000600000L,
                CallLog.Calls.DURATION, 95, CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        // A local calls row with callHistoryId 1 marks Ann's call (row id 1) as saved, while row
        // id 2 stays unsaved.
        ContactInfo saved = new ContactInfo();
        saved.callHistoryId = 1;
        DBManager.getInstance().addCallToLocalDB(saved);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = list(main);
        // Newest first: the later call is at position 0. With a cached name the title is the name
        // and number on two lines; without one it is the number alone.
        assertEquals(2, lv.getCount());
        assertEquals("5550002", text(lv, 0, R.id.history_item_title_tv));
        assertEquals(main.getString(R.string.history_call_not_saved), text(lv, 0, R.id.history_item_status_tv));
        assertEquals("Ann\n5550001", text(lv, 1, R.id.history_item_title_tv));
        assertEquals(main.getString(R.string.history_call_saved), text(lv, 1, R.id.history_item_status_tv));

        // Clicking the unsaved call opens the call screen with that row's number, id 2 and
        // duration 95.
        lv.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("5550002", open.getStringExtra("phone"));
        assertEquals(2L, open.getLongExtra("callHistoryId", 0));
        assertEquals(95L, open.getLongExtra("duration", 0));

        // Each refresh broadcast of the queue reloads the list.
        addRow(log, CallLog.Calls.NUMBER, "5550003", CallLog.Calls.DATE, 1700000900000L, CallLog.Calls.TYPE, 3);
        // Two different broadcast actions each reload the list: 3 rows after the first, 4 after
        // the second.
        app.sendBroadcast(new Intent("com.magneticonemobileworks.ct.need.refresh"));
        assertEquals(3, list(main).getCount());
        addRow(log, CallLog.Calls.NUMBER, "5550004", CallLog.Calls.DATE, 1700000990000L, CallLog.Calls.TYPE, 1);
        app.sendBroadcast(new Intent("com.magneticonemobileworks.talk2task.ex.adapter.update"));
        assertEquals(4, list(main).getCount());
    }

    @Test
    public void smsListAsksForReadSmsShowsMessagesAndOpensCallScreen() {
        // The permissions that the main screen asks for on start (with SMS logging on) were answered.
        shadowOf(app).grantPermissions(com.fenvidex.phone2crm.util.Constants.PERMISSIONS_REQUIRED);
        // Boot permission granted as well, along with the required set.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // With SMS logging on, the drawer shows the SMS list entry.
        Prefs.getPrefsPtr().savePrefsByKey("logSMS", true);
        phoneLog(Telephony.Sms.CONTENT_URI);
        addRow(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS, "5551111", Telephony.Sms.BODY, "Send the offer",
                Telephony.Sms.DATE, 1700000000000L, Telephony.Sms.TYPE, 1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_sms_logs).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_sms_logs, 0);
        ListView lv = list(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SmsHistoryFragment);
        // The list is empty while READ_SMS is missing, because the provider refuses the read.
        assertEquals(0, lv.getCount());
        // Without READ_SMS the list asks for it; granted, it reloads and the service restarts for its SMS observer.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS}, ask.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // The grant is delivered by hand; the list then reloads and holds the single message.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list(main).getCount());
        // The service restart shows up as the next scheduled alarm, whose PendingIntent carries
        // this type extra.
        assertEquals("ph2crmsrvrest", shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm()
                .operation).getSavedIntent().getStringExtra("type"));
        assertEquals("Send the offer", text(lv, 0, R.id.history_item_status_tv));

        lv.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isMessage", false));
        // Clicking the message opens the call screen in message mode, with the address in "phone"
        // and the body in "messsageBody".
        assertEquals("5551111 Send the offer", open.getStringExtra("phone") + " " + open.getStringExtra("messsageBody"));
    }
}
