package com.fenvidex.phone2crm.services;

import android.content.Context;
import android.content.Intent;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fenvidex.phone2crm.services.BackgroundServiceJobIntent.*;

/** The Pipedrive calls that the auto-save pipeline makes (jobs 7, 8, 14), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PipedriveCrmCallsTest {
    private static final String TOKEN = "t3-token";
    private StandInServer server;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Prefs and CrmData keep the first instance made in the process, and Robolectric's sandbox
        // outlives a test: clear them and run the application's start again on this test's context.
        clearAppSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        server = StandInServer.start(0, TOKEN);
        CrmData.saveCrmAccountInfo(server.url(), "", "", TOKEN, "", true);
        CrmData.setLogged(true);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
        clearAppSingletons();
    }

    private static void clearAppSingletons() {
        ReflectionHelpers.setStaticField(Prefs.class, "prefsPtr", null);
        ReflectionHelpers.setStaticField(CrmData.class, "instance", null);
    }

    @Test
    public void autoSaveCreatesPersonLogsCallWithExtrasAndUpdatesNote() throws Exception {
        BackgroundServiceJobIntent service = Robolectric.buildService(BackgroundServiceJobIntent.class).create().get();
        ContactInfo call = new ContactInfo();
        call.number = "+1 555 0100";
        call.callHistoryId = 42;
        call.directionType = 1;
        call.date = 1767225600000L; // 2026-01-01 00:00 UTC
        call.duration = 3720;
        call.description = "asked for a quote";
        DBManager.executeReq(null, "insert into records (status, history_id) values (10, 42)", false);
        int row = Integer.parseInt(record("_id")[0]);

        // Unknown number: a person is created and the queued row gets the contact with its id;
        // the second time the number is found by search.
        Intent seek = new Intent(ACTION_START_AUTO_SAVE).putExtra(ID, row).putExtra(CONTACT_INFO, call.getJson().toString());
        service.onHandleWork(seek);
        service.onHandleWork(seek);
        assertEquals(1, server.persons().size());
        int personId = server.persons().get(0).getInt("id");
        String[] queued = record("status, destination");
        assertEquals("0", queued[0]);
        assertEquals(String.valueOf(personId), ContactInfo.getContactInfoWithStr(queued[1]).crmId);

        // The call goes in as a done "call" activity on the person, with a deal and a task.
        JSONArray extras = new JSONArray()
                .put(new JSONObject().put("typeTask", "deal").put("title", "Quote").put("value", "250").put("currency", "eur"))
                .put(new JSONObject().put("typeTask", "task").put("subject", "Send quote").put("due_date", "2026-01-02"));
        service.onHandleWork(new Intent(ACTION_CALL_TO_CRM).putExtra(CONTACT_INFO, queued[1]).putExtra(PATH, extras.toString()));
        JSONObject activity = server.activities().get(0);
        assertEquals("call", activity.getString("type"));
        assertEquals(1, activity.getInt("done"));
        assertEquals(personId, activity.getInt("person_id"));
        assertEquals("2026-01-01 00:00 01:02", activity.getString("due_date") + " "
                + activity.getString("due_time") + " " + activity.getString("duration"));
        String callId = activity.getString("id");
        assertEquals(callId, record("crm_result")[0]);
        JSONObject deal = server.deals().get(0);
        assertEquals(250.0, deal.getDouble("value"), 0);
        assertEquals("EUR", deal.getString("currency"));
        assertEquals(personId, deal.getInt("person_id"));
        assertEquals("task", server.activities().get(1).getString("type"));

        // A recording link is added to the call's note; the row is marked done.
        service.onHandleWork(new Intent(ACTION_CHANGE_DESCR).putExtra(ID, row).putExtra(CRM_CALL_ID, callId)
                .putExtra(DATA, "<a href=\"x\">rec</a>"));
        assertEquals("asked for a quote<br><a href=\"x\">rec</a>", server.activities().get(0).getString("note"));
        assertEquals("99", record("status")[0]);
    }

    @Test
    public void connectorRulesAndErrorPaths() throws Exception {
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Context c = RuntimeEnvironment.getApplication();
        ContactInfo ann = new ContactInfo();
        ann.name = "Ann";
        ann.number = "+49 (30) 1234-567";
        String created = crm.createContactInCrm(c, ann);
        String annId = new JSONObject(created).getString("id");

        // Search: digits of the number in any format; no match / no number gives null.
        JSONArray found = crm.searchObjectEvent(c, "+49 30 1234567", true);
        assertEquals(annId + ":Ann:+49 (30) 1234-567:1", new BackgroundServiceJobIntent().retrieve(found));
        assertNull(crm.searchObjectEvent(c, "777", true));
        assertNull(crm.searchObjectEvent(c, "", true));

        // Note update: an empty note takes the text; an unknown activity fails.
        ann.crmId = annId;
        ann.description = null;
        String callId = crm.sendDataAboutCallToCrm(c, ann);
        assertTrue(crm.updateDataAboutCallToCrm(c, callId, "first"));
        assertEquals("first", server.activities().get(0).getString("note"));
        assertFalse(crm.updateDataAboutCallToCrm(c, "9999", "x"));
        assertFalse(crm.updateDataAboutCallToCrm(c, "", "x"));

        // Extra records: local due time goes to UTC; a deal needs its title; other types are refused.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        crm.createAdditionRecord(c, new JSONObject().put("typeTask", "call").put("subject", "Back")
                .put("due_date", "2026-03-01").put("due_time", "00:30"), ann);
        JSONObject back = server.activities().get(1);
        assertEquals("2026-02-28", back.getString("due_date"));
        assertEquals("22:30", back.getString("due_time"));
        assertNull(crm.createAdditionRecord(c, new JSONObject().put("typeTask", "deal"), ann));
        assertNull(crm.createAdditionRecord(c, new JSONObject().put("typeTask", "lead").put("title", "x"), ann));
        assertEquals(0, server.deals().size());

        // A token the server refuses: every call fails and the error is kept.
        CrmData.saveCrmAccountInfo("", "", "", "revoked", "", false);
        ErrorLog.clear();
        assertFalse(crm.verifyLogin(c));
        assertTrue(ErrorLog.isError());
        assertNull(crm.searchObjectEvent(c, ann.number, true));
        assertNull(crm.createContactInCrm(c, ann));
        assertNull(crm.sendDataAboutCallToCrm(c, ann));
        assertEquals(1, server.persons().size());
        assertEquals(2, server.activities().size());
    }

    /** Columns of the queued row of the call. */
    private static String[] record(String columns) {
        return DBManager.getSingleRow(null, "select " + columns + " from records where history_id=42", columns.split(",").length);
    }
}
