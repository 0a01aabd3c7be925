/*
 * Exercises the Pipedrive EntityBaseConfig from CrmData against a StandInServer started with one
 * token. setUp logs in with that same token, so every request is accepted. tearDown stops the
 * server and restores the default time zone the test changes for the whole JVM.
 */
package com.fenvidex.phone2crm.services;

import android.content.Context;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules and error paths of the Pipedrive connector, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PipedriveCrmCallsTest {
    private StandInServer server;
    /**
     * Saved when the test object is created, so tearDown can undo TimeZone.setDefault.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        server = startServer("t3-token");
        logIn(server, "t3-token");
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void connectorRulesAndErrorPaths() throws Exception {
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Context c = app();
        ContactInfo ann = new ContactInfo();
        ann.name = "Ann";
        ann.number = "+49 (30) 1234-567";
        // The person's id is read from the server's JSON answer and set on ann, so later records
        // attach to that person.
        ann.crmId = new JSONObject(crm.createContactInCrm(c, ann)).getString("id");
        // A search without a number finds nobody.
        assertNull(crm.searchObjectEvent(c, "", true));

        // Extra records: local due time goes to UTC; a deal needs its title; other types are refused.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // At GMT+02:00, local 00:30 is 22:30 UTC on the previous day, so both the due time and the
        // due date shift.
        crm.createAdditionRecord(c, new JSONObject().put("typeTask", "call").put("subject", "Back")
                .put("due_date", "2026-03-01").put("due_time", "00:30"), ann);
        JSONObject back = server.activities().get(0);
        assertEquals("2026-02-28", back.getString("due_date"));
        assertEquals("22:30", back.getString("due_time"));
        assertNull(crm.createAdditionRecord(c, new JSONObject().put("typeTask", "deal"), ann));
        assertNull(crm.createAdditionRecord(c, new JSONObject().put("typeTask", "lead").put("title", "x"), ann));
        assertEquals(0, server.deals().size());
    }
}
